package no.dravivio.il.axxrpc.batch;

/**
 * Reads attributes of one instance: the given ones, or all when none are given.
 */
public class XmlBatchGet extends XmlBatchOp {

	private String[] attributes = null;

	public XmlBatchGet(String clazzId, String oid, String oidPattern, String oidNumbers, String[] attributes) {
		super(clazzId, oid, oidPattern, oidNumbers);
		// Kept as given, not copied; null asks for every attribute.
		this.attributes = attributes;
	}

	public int getType() {
		return OP_GET;
	}

	/**
	 * @return the ids of the attributes to read, or null for all
	 */
	public String[] getAttributeList() {
		return attributes;
	}
}
