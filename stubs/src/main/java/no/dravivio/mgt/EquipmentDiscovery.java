// Stand-in for the host's equipment discovery type: finds out whether an address is an NE this
// plug-in manages, of which equipment type, and loads it into the host. Called members only.
package no.dravivio.mgt;

import java.util.Properties;

public interface EquipmentDiscovery {

	boolean connect(String ipaddr, String community, String usr, String pwd);

	boolean connect(String ipaddr, String community, String usr, String pwd, Properties p);

	boolean validateUser() throws Exception;

	boolean discover();

	/** Loads the NE as a managed resource of the RID; gives the MOID of its root object. */
	MOID load(String equipmentType, RID rid, boolean acceptNoConnection);

	MOID load(RID rid);

	String getSerialNumber();

	boolean isBroadcastAddress();

	String getEqType();

	boolean support(String equipmentType);

	/** Loads the root object only, without the containment tree below it. */
	MOID loadRoot(String equipmentType, Properties properties, String usr, String pwd, RID rid);
}
