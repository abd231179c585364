// Stand-in for the host's receiver of the events a SyncManager puts in order.
package no.dravivio.common.eventsynch;

import java.util.List;

public interface SyncListener {

	/** The next events of the manager called name, in sequence number order. */
	void handleEvents(List<Syncable> events, String name);

	/** Events of the manager called name were lost: they could not be read from the source. */
	void lostEvents(String name);
}
