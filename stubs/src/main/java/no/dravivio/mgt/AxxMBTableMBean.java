// Stand-in for the host's table bean interface, called members only.
package no.dravivio.mgt;

public interface AxxMBTableMBean {

	MOID[] getRows();
}
