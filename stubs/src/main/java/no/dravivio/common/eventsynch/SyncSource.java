// Stand-in for the host's source of sequence-numbered events that a SyncManager reads missed
// events from (an NE's notification log).
package no.dravivio.common.eventsynch;

public interface SyncSource {

	/** The event of that sequence number. */
	Syncable get(long seqNum) throws SyncException;

	/** The sequence number of the source's last event; below 0 when it cannot tell now. */
	long getLast() throws SyncException;
}
