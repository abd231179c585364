package no.dravivio.il.xmlrpc.strategy;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.mgt.ManagedResource;

/**
 * The alarm resync of the NE type AXXSW: the rows of its current alarm table. The NE has no TMN
 * alarms of its own.
 */
public class AxxSwTrapSyncStrategy extends AbstractTrapSyncStrategy {

	protected AxxIterator getCurrentAlarmsIterator(ManagedResource resource) {
		// All rows, with no filter; an empty table gives an empty resync.
		return resource.getIterator("no.dravivio.im.axxsw.CurrentAlarm", null, null, null);
	}

	protected AxxIterator getTMNAlarmsIterator(ManagedResource resource) {
		// An empty iterator rather than null, so the resync simply finds no TMN alarms.
		return EmptyIterator.getInstance();
	}
}
