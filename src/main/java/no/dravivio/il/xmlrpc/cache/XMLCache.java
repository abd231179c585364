package no.dravivio.il.xmlrpc.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.cache.AxxCache;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.CachedIterator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingTable;

/**
 * The XML-RPC resource cache.
 */
public class XMLCache extends AxxCache {
    /**
     * Constructor.
     *
     * @param eqType     the resource type.
     * @param typemgrCfg the resource configuration.
     */
    public XMLCache(String eqType, ConfigContainer typemgrCfg) {
        super(eqType, typemgrCfg);
    }

    /**
     * Overridden method of the <code>AxxCache</code> abstract method. Extract the <code>MBSConfigKey</code> from an entry
     * oid in the cache.
     *
     * @param entryKey the <code>MBSConfigKey</code> to use as the cache hash key.
     */
    protected String extractConfigurationKey(String entryKey) {
        // The configuration key is everything before the first ':'. An entry key with no ':' makes
        // indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        String configKey = entryKey.substring(0, entryKey.indexOf(":"));
        return configKey;
    }

    /**
     * Overridden method of the <code>AxxCache</code> abstract method. Get the specified attributes from a cache entry.
     *
     * @param entryKey  the key of a cached entry.
     * @param attribute the attributes of the cache entry that are to be returned.
     * @return A <code>Map</code> of the saught attributes, an empty <code>Map</code> if the entry is not cached, or a
     *         <code>Map</code> holding only the key <code>UNCACHED</code> if one of the attributes is not cached.
     */
    public synchronized Map getCachedAttributes(String entryKey, String[] attribute) {
        Map values = getCachedAttributes(entryKey);

        // An uncached entry comes back as the empty map it already is, so callers can tell "not
        // cached" apart from "cached but attribute missing".
        if (values.size() == 0) {
            return values;
        }

        Map newValues = new HashMap();

        String configKey = extractConfigurationKey(entryKey);
        // Uncached attributes are listed per configuration key, not per entry. One list therefore
        // applies to every entry that shares the prefix before ':'.
        if (uncachedAttributes.get(configKey) != null) {
            Map uncached = uncachedAttributes.get(configKey);
            // Flag the result as uncached if any requested attribute is not cached.

            for (int i = 0; i < attribute.length; i++) {
                // The check stops at the first uncached attribute and returns a map holding only
                // "UNCACHED". Any attributes copied before that point are thrown away.
                if (uncached.get(attribute[i]) != null) {
                    newValues.put("UNCACHED", new Object());
                    return newValues;    //ikke cachet
                }

                // A requested attribute missing from the entry is still put into the result, with
                // a null value.
                newValues.put(attribute[i], values.get(attribute[i]));
            }
        } else {
            for (int i = 0; i < attribute.length; i++) {
                newValues.put(attribute[i], values.get(attribute[i]));
            }
        }

        return newValues;
    }

    /**
     * Get all entries stored in the cache. The search
     * is optimized by looking for smaller fully cached entries returning them instead of looking up the underlying
     * resource. The returned iterator is a <code>CachedXMLIterator</code> indicating if has complete set or not. The
     * evaluation is based on the <code>XMLCacheFilter</code> implementation.
     *
     * @param oid a <code>RID</code> that creates a logical name space within the cache. Therefore a fixed oid (root) should
     *            be used directly related with the object type to be cached. Do not make hierarchal relationships.
     *            ie <code>no.draviVio.il.xmlrpc.XmlRpcResource:MallRegistret</code>
     * @return a <code>CachedXMLIterator</code> which holds all entries stored in the cache, if this is indeed a
     *         complete set.
     */
    public synchronized CachedIterator getCachedEntries(String oid) {
        // Every call counts as a request, but hits are counted only when a complete filtered set
        // is served. The hit ratio is hits divided by requests.
        requests += 1;

        ArrayList cE = new ArrayList();

// Remove subclasses from oid.
        String classId = (oid.indexOf(":") < 0 ? oid : oid.substring(0, oid.indexOf(":")));
        AxxCacheFilter filter = new XMLCacheFilter(classId, oid, null);

        Map filters = (HashMap) getFiltered(filter);

        // A partial or absent filtered set gives an iterator with no cache or filter behind it,
        // which tells the caller to query the resource itself.
        if ((filters != null) && filter.isComplete()) {
            hits += 1;

            // Create java objects from the stored entries.
            Iterator keys = filters.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) (keys.next());
                entries.get(key).accessed();

                // Create entry Object.
                cE.add(new XmlRpcOID(getClassname(key.substring(0, key.indexOf(":"))), key, null, null));
            }

            // The filter goes along with the iterator so the iterator can tell whether the set is
            // complete.
            return new CachedXMLIterator(this, filter, new AxxIteratorWrapper(cE));
        }

        // An iterator built with all nulls stands for "no usable cached set".
        return new CachedXMLIterator(null, null, null);
    }

    /**
     * Lookup order matters. An exact complete match is tried first, then an equal complete filter,
     * and last a broader filter whose keys are copied. Returns null when none applies.
     */
    private synchronized Map getFiltered(AxxCacheFilter filter) {
        Map filters = null;

// This is the existing entry.
        if (filter.isComplete() && (filtered.get(filter) != null)) {
            return filtered.get(filter);
        }

// Look for the existing entry.
        Iterator iter = (filtered.keySet()).iterator();
        while (iter.hasNext()) {
            XMLCacheFilter filterInternal = (XMLCacheFilter) (iter.next());
            if ((filterInternal.compareTo(filter) == AxxCacheFilter.EQUAL) && filterInternal.isComplete()) {
                return filtered.get(filterInternal);
            }
        }

// Look for entries that contains ours, walking a copy of the keys since ours is stored below.
        iter = new ArrayList(filtered.keySet()).iterator();
        while (iter.hasNext()) {
            XMLCacheFilter filterInternal = (XMLCacheFilter) (iter.next());
            // Only compareTo results above CONTAINED count as containing this filter; CONTAINED does
            // not. Every containing filter found overwrites the previous one, so the last one in
            // iteration order wins.
            if (filterInternal.compareTo(filter) > AxxCacheFilter.CONTAINED) {
                Map allFilters = filtered.get(filterInternal);
                filters = new HashMap();
                Iterator it = allFilters.keySet().iterator();
                while (it.hasNext()) {
                    String key = ((String) (it.next()));

                    filters.put(key, key);
                }

                // The copied set is marked complete and stored under this filter, so the next
                // lookup matches on the first step.
                filter.setCompleteness(true);
                filtered.put(filter, filters);
            }
        }

        return filters;
    }

    /**
     * Expands an abbreviated oid to the complete format.
     *
     * @param oid a string representation of the <code>RID</code>.
     */
    protected String expandOid(String oid) {
        // Everything up to and including the first ':' is copied unchanged. With no ':',
        // classIndex is 0 and the whole string is rewritten.
        int classIndex = oid.indexOf(":") + 1;
        StringBuffer expandedOid = new StringBuffer(oid.substring(0, classIndex));
        boolean isNumber = false;

        for (int index = classIndex; index < oid.length(); index++) {
            // A '0' at the start of a number segment, not followed by '.', is dropped, and a '.'
            // is added unless one is already there. Once a non-zero digit starts the segment,
            // later zeros are kept. For example "C:1.00.5" becomes "C:1..5"? No: the second
            // segment's first '0' is dropped because a '.' already precedes it, then the next '0'
            // is followed by '.' and kept, giving "C:1.0.5".
            if ((index < oid.length() - 1) && (oid.charAt(index) == '0') && (oid.charAt(index + 1) != '.') && !isNumber) {
                if (expandedOid.charAt(expandedOid.length() - 1) != '.') {
                    expandedOid.append(".");
                }
            } else {
                expandedOid.append(oid.charAt(index));

                if (oid.charAt(index) == '.') {
                    isNumber = false;
                } else if ((oid.charAt(index) != '0') && ((index == classIndex) || (oid.charAt(index - 1) == '.'))) {
                    isNumber = true;
                }
            }
        }

        return expandedOid.toString();
    }

    private String getClassname(String classId) {
        ConfigManager confmgr = ConfigManager.Default.lookup();

        // Get the command mapper configuration.
        ConfigTypeManager typemgr = confmgr.getTypeManager("xmlrpc");
        // The class name is looked up in the "xmlrpc" mapping table for this cache's resource
        // type.
        return ((XmlRpcMappingTable) typemgr.getContainer(eqType, true)).getClassName(classId);
    }

    public synchronized boolean isSupported(String oid) {
        return supportedClasses.containsKey(oid);
    }

    /**
     * This always returns false, whatever class name is passed in.
     */
    public synchronized boolean isSupportedClass(String className) {
        return false;
    }
}
