/*
 * Keeps recently read attribute maps keyed by object id, but only for classes that have a
 * configuration map in the "cacheconfig" container of one equipment id. updateCache stores an
 * entry whose time to live comes from that class's configuration, evicting entries first when the
 * cache is full. getAttributes answers only from an unexpired entry that holds every requested
 * attribute and returns null otherwise. All public methods synchronize on the instance.
 */
package no.dravivio.il.xmlrpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;

/**
 * Cache Helper class for XmlRpcAdapter
 */
public class AttributeValueCache {

    /**
     * Keyed by oid alone, so two classes with the same oid share one slot, and the later update
     * replaces the earlier one.
     */
    private Map<String, AttributeCacheEntry> cacheElements = new Hashtable<String, AttributeCacheEntry>(); // oid, cacheElement

    /**
     * Maps each cached class id to its configuration map, and can also hold the CACHE_SIZE string.
     * A class missing from it is never cached.
     */
    private Map configuredKeys;

    /**
     * Overridden in the constructor when CACHE_SIZE is configured. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException there.
     */
    private int MAX_CACHE_SIZE = 50;

    private final String CACHE_SIZE = "CACHE_SIZE";

    private final String CCC_ENTRY_TTL = "CCC_ENTRY_TTL";

    public AttributeValueCache(final String eqId) {
        ConfigManager confmgr = ConfigManager.Default.lookup();
        ConfigTypeManager cacheTypeManager = confmgr.getTypeManager("cacheconfig");
        // The container for eqId holds a map under the same key. If it is absent, an empty map is
        // used, so no class is cached and the limit stays 50.
        configuredKeys = (Map) cacheTypeManager.getContainer(eqId, true).get(eqId);

        if (configuredKeys == null) {
            configuredKeys = new HashMap();
        }

        final String cacheSize = (String) configuredKeys.get(CACHE_SIZE);

        if (cacheSize != null) {
            this.MAX_CACHE_SIZE = Integer.parseInt(cacheSize);
        }
    }

    public synchronized Map<String, Object> getAttributes(final String clazzId, final String oid, final String[] attributes) {
        if (classIsCached(clazzId)) {
            final AttributeCacheEntry cacheEntry = cacheElements.get(oid);
            if (cacheEntry != null && !cacheEntry.isExpired()) {
                final Map<String, Object> returnAttributes = new HashMap<String, Object>();
                if (attributes == null) {
                    returnAttributes.putAll(cacheEntry.getAttributes());
                } else {
                    for (int i = 0; i < attributes.length; i++) {
                        final String attribute = attributes[i];
                        final Object entry = cacheEntry.getAttribute(attribute);
                        if (entry == null) {
                            // One missing attribute turns the whole lookup into a miss, so a
                            // partial result is never returned. A null attributes array instead
                            // copies every cached attribute.
                            return null;
                        }
                        returnAttributes.put(attribute, entry);
                    }
                }
                return returnAttributes;
            }
        }
        return null;
    }

    public synchronized void updateCache(final String clazzId, final String oid, final Map attributes) {
        final Map classCacheConfiguration = (Map) configuredKeys.get(clazzId);
        if (classCacheConfiguration != null) {
            removeExpiredElements();
            // The class configuration must hold CCC_ENTRY_TTL as a numeric string. If it is
            // missing, new Long(null) throws NumberFormatException before anything is stored.
            final long timeToLive = new Long((String) classCacheConfiguration.get(CCC_ENTRY_TTL));
            final AttributeCacheEntry myCacheEntry = new AttributeCacheEntry(timeToLive);
            final Iterator iterator = attributes.keySet().iterator();
            while (iterator.hasNext()) {
                final String key = (String) iterator.next();
                // Keys that appear in the class configuration map, CCC_ENTRY_TTL among them, are
                // left out, so that map lists the attributes not to cache.
                if (classCacheConfiguration.containsKey(key)) {
                    continue;
                }
                myCacheEntry.setAttribute(key, attributes.get(key));
            }
            // Any existing entry for the oid is replaced as a whole, not merged.
            cacheElements.put(oid, myCacheEntry);
        }
    }

    private void removeExpiredElements() {
        // Eviction runs only once the size reaches MAX_CACHE_SIZE. It removes every expired entry
        // if there are any, and otherwise the single entry with the earliest time of death. For
        // example, with 50 entries, a limit of 50 and none expired, the entry due to die first is
        // dropped, and the new entry brings the size back to 50.
        if (cacheElements.size() >= MAX_CACHE_SIZE) {
            final Iterator iterator = cacheElements.keySet().iterator();
            String removeKey = null;
            AttributeCacheEntry removeElement = null;
            final List<String> expiredKeys = new ArrayList<String>();
            while (iterator.hasNext()) {
                final String key = (String) iterator.next();
                final AttributeCacheEntry element = cacheElements.get(key);
                if (element.isExpired()) {
                    expiredKeys.add(key);
                }
                // Tracks the earliest-dying entry in the same pass. The removeKey null test covers
                // the first element, before removeElement has been set.
                if (removeKey == null || removeElement.getTimeOfDeath() > element.getTimeOfDeath()) {
                    removeKey = key;
                    removeElement = element;
                }
            }
            if (expiredKeys.size() > 0) {
                final Iterator iter = expiredKeys.iterator();
                while (iter.hasNext()) {
                    final String key = (String) iter.next();
                    invalidateCacheElement(key);
                }
            } else {
                invalidateCacheElement(removeKey);
            }
        }
    }

    /**
     * Also called from removeExpiredElements while the lock is already held. Java monitors are
     * reentrant, so that call does not block.
     */
    public synchronized void invalidateCacheElement(final String oid) {
        cacheElements.remove(oid);
    }

    public synchronized void invalidateAllCacheElements() {
        cacheElements.clear();
    }

    /**
     * A class is cached only if it has a configuration map.
     */
    private boolean classIsCached(final String clazzId) {
        final Map cacheClassDefinition = (Map) configuredKeys.get(clazzId);
        if (cacheClassDefinition != null) {
            return true;
        }
        return false;
    }

}
