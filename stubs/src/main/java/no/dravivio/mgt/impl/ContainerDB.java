// Stand-in for the host's object store of one managed resource: the managed objects (Mo) it
// holds, by MOID. An object the resource names but the store does not hold yet is taken in as a
// plain Mo when it is asked for.
package no.dravivio.mgt.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.Mo;

public class ContainerDB {

	private final Map<MOID, Mo> mbeans = new ConcurrentHashMap<MOID, Mo>();

	public Mo getMBean(MOID moid) {
		Mo mo = mbeans.get(moid);
		if (mo == null) {
			Mo created = new Mo();
			created.setMOID(moid);
			mo = mbeans.putIfAbsent(moid, created);
			if (mo == null) {
				mo = created;
			}
		}
		return mo;
	}

	public void add(Mo mo) {
		mbeans.put(mo.getMOID(), mo);
	}

	/** The MOIDs of the objects held of the pattern's class and, when it has one, object id. */
	public MOIDList query(MOID pattern) {
		MOIDList result = new MOIDList();
		for (MOID moid : mbeans.keySet()) {
			if (moid.getClassname().equals(pattern.getClassname())
					&& (pattern.getObjectId() == null || pattern.getObjectId().equals(moid.getObjectId()))) {
				result.add(moid);
			}
		}
		return result;
	}
}
