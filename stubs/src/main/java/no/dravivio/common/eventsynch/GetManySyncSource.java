// Stand-in for the host's source that gives several missed events in one go.
package no.dravivio.common.eventsynch;

import java.util.List;
import java.util.Set;

public interface GetManySyncSource {

	/** The events of those sequence numbers, in any order. */
	List<Syncable> getMany(Set<SeqNo> seqNums) throws SyncException;
}
