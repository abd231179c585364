// Stand-in for the host's description of one bean attribute: its name and, for a table, the
// table operations allowed (1 add, 2 delete, 3 both, 0 none).
package no.dravivio.mgt;

public class MBeanAttributeInfo {

	private final String name;
	private final int tableAccess;

	public MBeanAttributeInfo(String name, int tableAccess) {
		this.name = name;
		this.tableAccess = tableAccess;
	}

	public String getName() {
		return name;
	}

	public int getTableAccess() {
		return tableAccess;
	}
}
