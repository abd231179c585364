package no.dravivio.il.xmlrpc.cache;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.CachedIterator;

/**
 * The instances (XmlRpcOIDs) of a set of entries an XMLCache answers; built without cache, filter
 * and elements when the cache has no usable set, so the caller asks the NE.
 */
public class CachedXMLIterator extends CachedIterator {

    public CachedXMLIterator(XMLCache cache, AxxCacheFilter filter, AxxIterator iter) {
        super(cache, filter, iter);
    }

    /** Complete when the filter's set is complete and the cache caches the filter's class. */
    public boolean isComplete() {
        // A null cache or filter is the "ask the NE" form and is never complete. The filter is
        // taken to be an XMLCacheFilter.
        return cache != null && filter != null && filter.isComplete()
                && ((XMLCache) cache).isSupported(((XMLCacheFilter) filter).getClassId());
    }
}
