// Stand-in for the host's table bean: a managed object whose rows a row provider gives, asked
// through the resource of the table's MOID.
package no.dravivio.mgt;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxIntConstraint;

public class AxxMBTable extends Mo implements AxxMBTableMBean {

	/** Gives the rows of a table. */
	public interface RowProvider {

		MOID[] getRows(ManagedResource mr);

		AxxIterator getRowIterator(ManagedResource mr, String[] fields);

		String getRowClassname();

		AxxIntConstraint getRowsConstraint();

		AxxIterator getAttributes(ManagedResource mr, String[] fields);
	}

	private final RowProvider provider;
	private final int tableAccess;

	/** @param tableAccess the table operations allowed: 1 add, 2 delete, 3 both, 0 none */
	public AxxMBTable(RowProvider provider, int tableAccess) {
		this.provider = provider;
		this.tableAccess = tableAccess;
	}

	public MOID[] getRows() {
		MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
		return provider.getRows(container.getMResource(getMOID().getResourceId()));
	}
}
