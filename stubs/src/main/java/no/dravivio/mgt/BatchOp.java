// Stand-in for the host's batch operation: one operation on a managed object, with its result or
// exception once the batch has run. Types: 1 create, 2 delete, 3 set, 4 invoke, 5 get.
package no.dravivio.mgt;

import java.util.HashMap;
import java.util.Map;

public abstract class BatchOp {

	private final int type;
	private final MOID moid;
	private Object result;
	private Exception exception;
	private final Map<String, Object> executionData = new HashMap<String, Object>();

	protected BatchOp(int type, MOID moid) {
		this.type = type;
		this.moid = moid;
	}

	public int getType() {
		return type;
	}

	public MOID getMoid() {
		return moid;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	/** Data a resource keeps with the operation while it runs the batch. */
	public Object getExecutionData(String key) {
		return executionData.get(key);
	}

	public void putExecutionData(String key, Object value) {
		executionData.put(key, value);
	}
}
