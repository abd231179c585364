package no.dravivio.il.xmlrpc;

import java.util.HashMap;
import java.util.Map;

/**
 * The cached attributes (attribute id -> value) of one NE instance in an AttributeValueCache,
 * valid for a time to live from when the entry was made.
 */
public class AttributeCacheEntry {

	/**
	 * Not synchronized, and getAttributes hands out this live map.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final long timeOfDeath;

	/**
	 * @param timeToLive the ms the entry is valid from now
	 */
	public AttributeCacheEntry(long timeToLive) {
		// Fixed at creation; setAttribute never extends it. TTL 5000 at time t expires at t+5000,
		// and isExpired is true from that ms on.
		timeOfDeath = System.currentTimeMillis() + timeToLive;
	}

	public void setAttribute(String attribute, Object value) {
		attributes.put(attribute, value);
	}

	/** The cached value, or null when the attribute is not cached. */
	public Object getAttribute(String attribute) {
		// null also when the attribute is cached with a null value.
		return attributes.get(attribute);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/** The time (ms since the epoch) the entry expires. */
	public long getTimeOfDeath() {
		return timeOfDeath;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= timeOfDeath;
	}
}
