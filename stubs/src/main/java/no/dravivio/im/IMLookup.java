// Stand-in for the host's information-model lookup: the management server from the service
// locator, and queries through it.
package no.dravivio.im;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

public class IMLookup {

	public static ManagementServer getMS() {
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

	public static MOIDList query(MOID pattern) {
		return getMS().queryMBeans(pattern);
	}
}
