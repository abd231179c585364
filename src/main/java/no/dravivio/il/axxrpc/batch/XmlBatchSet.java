/*
 * Pairs the addressed instance with the attribute map that XmlSetParser writes as the request's
 * attribute value list.
 */
package no.dravivio.il.axxrpc.batch;

import java.util.Map;

/**
 * Writes attributes of one instance.
 */
public class XmlBatchSet extends XmlBatchOp {

	private Map<String, Object> attrMap = null;

	public XmlBatchSet(String clazzId, String oid, String oidPattern, String oidNumbers, Map<String, Object> attrMap) {
		super(clazzId, oid, oidPattern, oidNumbers);
		// The reference is kept as given, so later changes by the caller show in the request.
		this.attrMap = attrMap;
	}

	public int getType() {
		return OP_SET;
	}

	public Map<String, Object> getAttributeMap() {
		return attrMap;
	}
}
