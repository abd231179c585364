// Stand-in for the host's batch create: creates a managed object of a bean class.
package no.dravivio.mgt;

public class BatchCreate extends BatchOp {

	private final String className;
	private final AttributeList attributes;

	public BatchCreate(String className, AttributeList attributes) {
		super(1, null);
		this.className = className;
		this.attributes = attributes;
	}

	public String getClassName() {
		return className;
	}

	public AttributeList getAttributeList() {
		return attributes;
	}
}
