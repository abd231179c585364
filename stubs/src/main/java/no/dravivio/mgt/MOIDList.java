// Stand-in for the host's list of managed object ids.
package no.dravivio.mgt;

import java.util.ArrayList;

public class MOIDList extends ArrayList<MOID> {

	public MOID[] toMOIDArray() {
		return toArray(new MOID[size()]);
	}
}
