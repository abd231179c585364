// Stand-in for the host's attribute cache base: the cached attributes of entries by entry key,
// the complete entry sets of filters, hit counts, and from a configuration container the
// configuration keys (classes) it caches, with their time to live and uncached attributes.
package no.dravivio.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.config.ConfigContainer;

public abstract class AxxCache {

	/** In a configuration key's map: the ms an entry lives after its last access. */
	public static final String ENTRY_TTL = "CCC_ENTRY_TTL";

	protected String eqType;

	/** Entry key -> entry. */
	protected Map<String, AxxCacheEntry> entries = new HashMap<String, AxxCacheEntry>();

	/** Filter -> the keys of its entry set (key -> key); a subclass may add while walking it. */
	protected Map<AxxCacheFilter, Map<String, String>> filtered = new ConcurrentHashMap<AxxCacheFilter, Map<String, String>>();

	/** Configuration key -> the time to live of its entries. */
	protected Map<String, Long> supportedClasses = new HashMap<String, Long>();

	/** Configuration key -> its attributes that are not cached (name -> name). */
	protected Map<String, HashMap<String, String>> uncachedAttributes = new HashMap<String, HashMap<String, String>>();

	protected long hits;

	protected long requests;

	/**
	 * @param cfg holds under eqType a map of configuration key -> map of ENTRY_TTL and the names of
	 *            the uncached attributes (the shape of the "cacheconfig" configuration type)
	 */
	public AxxCache(String eqType, ConfigContainer cfg) {
		this.eqType = eqType;
		Object config = cfg == null ? null : cfg.get(eqType);
		if (config instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) config).entrySet()) {
				if (e.getValue() instanceof Map) {
					String configKey = e.getKey().toString();
					HashMap<String, String> uncached = new HashMap<String, String>();
					long ttl = 0;
					for (Map.Entry<?, ?> a : ((Map<?, ?>) e.getValue()).entrySet()) {
						if (ENTRY_TTL.equals(a.getKey())) {
							ttl = Long.parseLong(a.getValue().toString());
						}
						else {
							uncached.put(a.getKey().toString(), a.getKey().toString());
						}
					}
					supportedClasses.put(configKey, ttl);
					if (!uncached.isEmpty()) {
						uncachedAttributes.put(configKey, uncached);
					}
				}
			}
		}
	}

	/** The configuration key (class) of an entry key. */
	protected abstract String extractConfigurationKey(String entryKey);

	/** The cached attributes of an entry; an empty map when it is not cached. */
	public synchronized Map getCachedAttributes(String entryKey) {
		requests += 1;
		removeExpired();
		AxxCacheEntry entry = entries.get(entryKey);
		if (entry == null) {
			return new HashMap<String, Object>();
		}
		hits += 1;
		entry.accessed();
		return entry.getAttributes();
	}

	/**
	 * Caches the attributes of an entry. An entry of a configuration key not cached is not stored
	 * (false). A new entry ends the complete sets of the filters.
	 */
	public synchronized boolean put(String entryKey, Map<String, Object> attributes) {
		if (!supportedClasses.containsKey(extractConfigurationKey(entryKey))) {
			return false;
		}
		removeExpired();
		if (!entries.containsKey(entryKey)) {
			filtered.clear();
		}
		store(entryKey, attributes);
		return true;
	}

	/**
	 * Caches the entries (key -> attributes) as the complete set of filter. Nothing is stored
	 * (false) when one of them is of a configuration key not cached.
	 */
	public synchronized boolean put(AxxCacheFilter filter, Map<String, Map<String, Object>> set) {
		Map<String, String> keys = new HashMap<String, String>();
		for (String key : set.keySet()) {
			if (!supportedClasses.containsKey(extractConfigurationKey(key))) {
				return false;
			}
			keys.put(key, key);
		}
		removeExpired();
		for (Map.Entry<String, Map<String, Object>> e : set.entrySet()) {
			store(e.getKey(), e.getValue());
		}
		filter.setCompleteness(true);
		filtered.put(filter, keys);
		return true;
	}

	/** Drops an entry, and the sets of the filters that hold it. */
	public synchronized void remove(String key) {
		entries.remove(key);
		for (Iterator<Map<String, String>> it = filtered.values().iterator(); it.hasNext();) {
			if (it.next().containsKey(key)) {
				it.remove();
			}
		}
	}

	private void store(String key, Map<String, Object> attributes) {
		entries.put(key, new AxxCacheEntry(attributes, supportedClasses.get(extractConfigurationKey(key))));
	}

	private void removeExpired() {
		List<String> expired = new ArrayList<String>();
		for (Map.Entry<String, AxxCacheEntry> e : entries.entrySet()) {
			if (e.getValue().isExpired()) {
				expired.add(e.getKey());
			}
		}
		for (String key : expired) {
			remove(key);
		}
	}
}
