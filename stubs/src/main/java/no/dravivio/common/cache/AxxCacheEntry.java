// Stand-in for the host's cache entry: the cached attributes of one entry, which expire when the
// entry has not been accessed for its time to live.
package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

public class AxxCacheEntry {

	private final Map<String, Object> attributes;

	private final long timeToLive;

	private long lastAccess = System.currentTimeMillis();

	/** @param timeToLive ms the entry lives after its last access; 0 or less: it does not expire */
	public AxxCacheEntry(Map<String, Object> attributes, long timeToLive) {
		this.attributes = new HashMap<String, Object>(attributes);
		this.timeToLive = timeToLive;
	}

	/** Marks the entry as used now, which starts its time to live again. */
	public void accessed() {
		lastAccess = System.currentTimeMillis();
	}

	public boolean isExpired() {
		return timeToLive > 0 && System.currentTimeMillis() - lastAccess >= timeToLive;
	}

	/** A copy of the cached attributes. */
	public Map<String, Object> getAttributes() {
		return new HashMap<String, Object>(attributes);
	}
}
