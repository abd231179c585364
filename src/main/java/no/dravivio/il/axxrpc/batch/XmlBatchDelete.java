/*
 * Carries only the class id and the target's oid, pattern and numbers, with no attribute values.
 */
package no.dravivio.il.axxrpc.batch;

/**
 * Deletes one instance.
 */
public class XmlBatchDelete extends XmlBatchOp {

	public XmlBatchDelete(String clazzId, String oid, String oidPattern, String oidNumbers) {
		super(clazzId, oid, oidPattern, oidNumbers);
	}

	public int getType() {
		return OP_DELETE;
	}
}
