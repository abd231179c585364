// Stand-in for the host's holder of the where clause of the query the current thread runs, for
// table rows that are listed by it. The stand-in host runs no such query, so there is none.
package no.dravivio.mgt;

public class ManagedResourceWhereHolder {

	public static ManagedResourceWhere getWhere() {
		return null;
	}
}
