// Stand-in for the host's batch set: writes attributes of one managed object.
package no.dravivio.mgt;

public class BatchSet extends BatchOp {

	private final MoAttributeList attributes;

	public BatchSet(MoAttributeList attributes) {
		super(3, attributes.getMOID());
		this.attributes = attributes;
	}

	public MoAttributeList getAttributes() {
		return attributes;
	}
}
