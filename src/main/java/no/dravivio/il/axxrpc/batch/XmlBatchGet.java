package no.dravivio.il.axxrpc.batch;

/**
 * Reads the attributes of one instance.
 */
public class XmlBatchGet extends XmlBatchOp {

	public XmlBatchGet(String clazzId, String oid, String oidPattern, String oidNumbers) {
		super(clazzId, oid, oidPattern, oidNumbers);
	}

	public int getType() {
		return OP_GET;
	}
}
