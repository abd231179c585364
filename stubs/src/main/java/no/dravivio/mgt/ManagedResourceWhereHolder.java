// Stand-in for the host's holder of the where clause of the query the current thread runs, for
// table rows that are listed by it. The host stand-in sets it while it reads a table's rows.
package no.dravivio.mgt;

public class ManagedResourceWhereHolder {

	private static final ThreadLocal<ManagedResourceWhere> WHERE = new ThreadLocal<ManagedResourceWhere>();

	public static ManagedResourceWhere getWhere() {
		return WHERE.get();
	}

	public static void setWhere(ManagedResourceWhere where) {
		WHERE.set(where);
	}
}
