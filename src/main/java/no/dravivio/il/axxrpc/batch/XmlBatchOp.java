package no.dravivio.il.axxrpc.batch;

import no.dravivio.il.axxrpc.XRPCConstants;

/**
 * One operation of a batch: what it addresses, and the result and error state its parser fills
 * in from the NE's response.
 */
public abstract class XmlBatchOp implements XRPCConstants {

	private String clazzId = null;
	private String oid = null;
	private String oidPattern = null;
	private String oidNumbers = null;
	/**
	 * Filled in by the op's parser. The get-many parser puts its AxxRpcException here on an err;
	 * the login parser puts a map.
	 */
	private Object result = null;
	/**
	 * Set only on an err element. A warning alone leaves it false, and a login can report both.
	 */
	private boolean hasError = false;
	private boolean hasWarning = false;

	protected XmlBatchOp(String clazzId, String oid, String oidPattern, String oidNumbers) {
		this.clazzId = clazzId;
		this.oid = oid;
		this.oidPattern = oidPattern;
		this.oidNumbers = oidNumbers;
	}

	/**
	 * @return one of the OP_ types of XRPCConstants
	 */
	public abstract int getType();

	public String getClazzId() {
		return clazzId;
	}

	public String getOid() {
		return oid;
	}

	public String getOidPattern() {
		return oidPattern;
	}

	public String getOidNumbers() {
		return oidNumbers;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean hasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public boolean hasWarning() {
		return hasWarning;
	}

	public void setHasWarning(boolean hasWarning) {
		this.hasWarning = hasWarning;
	}
}
