package no.dravivio.il.axxrpc.batch;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcOID;

/**
 * Creates an instance of a class, under a parent instance when one is given; the NE picks the
 * new instance's index.
 */
public class XmlBatchCreate extends XmlBatchOp {

	private Map<String, Object> attrMap = null;
	private XmlRpcOID parent = null;

	public XmlBatchCreate(String clazzId, Map<String, Object> attrMap, XmlRpcOID parent) {
		// No oid, pattern or numbers, since the instance does not exist yet and the NE gives it
		// its index.
		super(clazzId, null, null, null);
		this.attrMap = attrMap;
		this.parent = parent;
	}

	public int getType() {
		return OP_CREATE;
	}

	public Map<String, Object> getAttributeMap() {
		return attrMap;
	}

	public XmlRpcOID getParent() {
		return parent;
	}
}
