/*
 * Builds an XMLCache for type AXXSW from an in-memory config and checks what it answers. Only
 * class 177 is configured, with CCC_ENTRY_TTL as its time to live and an entry for attribute 12. A
 * request that names 12 comes back with an UNCACHED key. A set stored through a filter is complete
 * until a single entry is added to it or removed from it.
 */
package no.dravivio.il.xmlrpc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.cache.CachedIterator;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.junit.Test;

/**
 * XMLCache of the NE type AXXSW: cached attributes and cached entry sets, their time to live and
 * invalidation.
 */
public class XMLCacheTest {

	/**
	 * The config nests type, then class id, then key; only "177" is present, so other classes get
	 * no cache.
	 */
	private static XMLCache cache(String ttl) {
		Map<String, String> cls = new HashMap<String, String>();
		cls.put("CCC_ENTRY_TTL", ttl);
		cls.put("12", "");
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("177", cls);
		ConfigContainerImpl container = new ConfigContainerImpl();
		container.add("AXXSW", config);
		return new XMLCache("AXXSW", container);
	}

	private static Map<String, Object> port(String name) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("1", name);
		values.put("12", 3);
		return values;
	}

	private static Map<String, Map<String, Object>> ports() {
		Map<String, Map<String, Object>> set = new HashMap<String, Map<String, Object>>();
		set.put("177:1", port("port1"));
		set.put("177:2", port("port2"));
		return set;
	}

	private static Set<String> oids(AxxIterator it) {
		Set<String> oids = new HashSet<String>();
		for (Object o : it.next_n(10)) {
			oids.add(((XmlRpcOID) o).getObjectId());
		}
		return oids;
	}

	@Test
	public void answersCachedAttributesAndEntries() {
		XMLCache cache = cache("0");
		// Class 86 is not configured, so put returns false and reads give an empty map.
		assertFalse(cache.put("86:1", port("lan1")));
		assertTrue(cache.getCachedAttributes("86:1", new String[] {"1"}).isEmpty());
		CachedIterator none = cache.getCachedEntries("177");
		// Before any put for 177, its entry set is neither complete nor holding anything.
		assertFalse(none.isComplete());
		assertFalse(none.hasNext());

		// A filter over the whole class stores both ports and marks the set of 177 complete.
		assertTrue(cache.put(new XMLCacheFilter("177", "177", null), ports()));
		assertEquals("port2", cache.getCachedAttributes("177:2", new String[] {"1"}).get("1"));
		assertTrue(cache.getCachedAttributes("177:2", new String[] {"1", "12"}).containsKey("UNCACHED"));
		CachedIterator all = cache.getCachedEntries("177");
		assertTrue(all.isComplete());
		assertEquals(new HashSet<String>(Arrays.asList("177:1", "177:2")), oids(all));

		// A single put stores the entry but leaves the class set incomplete.
		cache.put("177:3", port("port3"));
		assertFalse(cache.getCachedEntries("177").isComplete());
		assertEquals("port3", cache.getCachedAttributes("177:3", new String[] {"1"}).get("1"));
		// expandOid returns this id as it is.
		assertEquals("205:100.2", cache.expandOid("205:100.2"));
	}

	@Test
	public void entriesExpireWhenIdleAndInvalidationEndsTheirSets() throws Exception {
		XMLCache cache = cache("300");
		cache.put(new XMLCacheFilter("177", "177", null), ports());
		// Removing one entry of a complete set drops it and makes the set incomplete.
		cache.remove("177:1");
		assertTrue(cache.getCachedAttributes("177:1", new String[] {"1"}).isEmpty());
		assertFalse(cache.getCachedEntries("177").isComplete());

		cache.put("177:1", port("port1"));
		// The TTL counts milliseconds since last use. 177:2, read after 200 and again after 400,
		// is still there. 177:1, untouched for 400, is gone.
		Thread.sleep(200);
		assertEquals("port2", cache.getCachedAttributes("177:2", new String[] {"1"}).get("1"));
		Thread.sleep(200);
		assertEquals("port2", cache.getCachedAttributes("177:2", new String[] {"1"}).get("1"));
		assertTrue(cache.getCachedAttributes("177:1", new String[] {"1"}).isEmpty());
	}
}
