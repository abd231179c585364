// Stand-in for the host's batch get: reads attributes of one managed object.
package no.dravivio.mgt;

public class BatchGet extends BatchOp {

	private String[] attributes;

	public BatchGet(MOID moid, String[] attributes) {
		super(5, moid);
		this.attributes = attributes;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}
}
