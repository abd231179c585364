/*
 * Holds an invoke operation of a batch. The base class keeps the addressed instance, and this
 * class keeps the method name and the parameter map, which XmlInvokeParser reads when it builds
 * its request.
 */
package no.dravivio.il.axxrpc.batch;

import java.util.Map;

/**
 * Calls a method of one instance with its parameters keyed by position ("1", "2", ...).
 */
public class XmlBatchInvoke extends XmlBatchOp {

	private String method = null;
	/**
	 * May stay null; XmlInvokeParser then sends an empty attribute value list.
	 */
	private Map<String, Object> paramMap = null;

	public XmlBatchInvoke(String clazzId, String oid, String oidPattern, String oidNumbers, String method,
			Map<String, Object> paramMap) {
		super(clazzId, oid, oidPattern, oidNumbers);
		this.method = method;
		this.paramMap = paramMap;
	}

	public int getType() {
		return OP_INVOKE;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}
}
