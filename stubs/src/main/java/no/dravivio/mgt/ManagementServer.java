// Stand-in for the host's management server interface: the host's entry to every managed
// object; the host stand-in gives the implementation. Called members only.
package no.dravivio.mgt;

public interface ManagementServer {

	Object getAttribute(MOID moid, String attribute);

	Object invoke(MOID moid, String operation, Object[] args, String[] signature);

	MOIDList queryMBeans(MOID pattern);

	MBeanInfo getMBeanInfo(MOID moid);

	/** Creates the managed object, of the MOID's class when that is a Mo with such a constructor. */
	void create(MOID moid, Object[] params, String[] signature);

	String getEquipmentType(RID rid);
}
