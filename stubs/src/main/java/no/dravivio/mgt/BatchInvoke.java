// Stand-in for the host's batch invoke: calls a method of one managed object with Attribute
// arguments.
package no.dravivio.mgt;

public class BatchInvoke extends BatchOp {

	private final String method;
	private final Object[] args;

	public BatchInvoke(MOID moid, String method, Object[] args) {
		super(4, moid);
		this.method = method;
		this.args = args;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}
}
