// Stand-in for the host's event kept in order by a SyncManager: it has the sequence number its
// source gave it.
package no.dravivio.common.eventsynch;

public interface Syncable {

	long getSequenceNumber();
}
