// Stand-in for the host's batch delete: deletes one managed object.
package no.dravivio.mgt;

public class BatchDelete extends BatchOp {

	public BatchDelete(MOID moid) {
		super(2, moid);
	}
}
