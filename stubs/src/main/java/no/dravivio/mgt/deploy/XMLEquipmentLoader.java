// Stand-in for the host's equipment loader: creates the root object of the NE, MOID(the
// component's "Class", "eqroot", rid), through the management server of the service locator,
// and gives its MOID. The objects below the root are the resource's to answer; none is loaded.
package no.dravivio.mgt.deploy;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

public class XMLEquipmentLoader implements EquipmentLoader {

	/** Without a "Class" for the equipment type there is no root to load: an error. */
	public MOID load(RID rid, String equipmentType) {
		String rootClass = ComponentListImpl.getInstance().getProperty(equipmentType, "Class");
		if (rootClass == null) {
			throw new IllegalArgumentException("No property 'Class' for equipment type " + equipmentType);
		}
		MOID root = new MOID(rootClass, "eqroot", rid);
		ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
		server.create(root, null, null);
		return root;
	}
}
