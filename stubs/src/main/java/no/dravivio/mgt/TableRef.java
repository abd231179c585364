// Stand-in for the host's reference to a table bean.
package no.dravivio.mgt;

public class TableRef {

	private final MOID moid;

	public TableRef(MOID moid) {
		this.moid = moid;
	}

	public MOID getMoid() {
		return moid;
	}
}
