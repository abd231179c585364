/*
 * Checks AttributeValueCache against a config written by the cache helper: CACHE_SIZE 2, and class
 * 177 with a time to live and attribute 12 listed under it. Each test uses its own equipment type,
 * so their configs in the shared container do not mix.
 */
package no.dravivio.il.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;

import org.junit.Test;

/**
 * The rules of AttributeValueCache: only configured classes are cached, less their uncached
 * attributes; an entry lives its time to live and goes when invalidated; at CACHE_SIZE entries
 * the expired ones, else the one dying first, make room.
 */
public class AttributeValueCacheTest {

	private static AttributeValueCache cache(String eqType, String ttl) {
		Map<String, String> cls = new HashMap<String, String>();
		cls.put("CCC_ENTRY_TTL", ttl);
		// Attribute 12 listed under class 177 with an empty value is the one the cache leaves out.
		cls.put("12", "");
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("CACHE_SIZE", "2");
		config.put("177", cls);
		((ConfigContainerImpl) ConfigManager.Default.lookup().getContainer("cacheconfig", eqType, true)).add(eqType, config);
		return new AttributeValueCache(eqType);
	}

	private static Map<String, Object> port(String name) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("1", name);
		values.put("12", 3);
		return values;
	}

	@Test
	public void configuredClassesAreCachedLessUncachedAttributesUntilInvalidated() {
		AttributeValueCache cache = cache("AVC1", "60000");
		cache.updateCache("177", "177:1", port("port1"));
		cache.updateCache("86", "86:1", port("lan1"));

		assertEquals("port1", cache.getAttributes("177", "177:1", new String[] {"1"}).get("1"));
		// Asking for attribute 12 too gives null for the whole request, although attribute 1 of
		// the entry is cached.
		assertNull(cache.getAttributes("177", "177:1", new String[] {"1", "12"}));
		// Class 86 has no config, so its update was not cached.
		assertNull(cache.getAttributes("86", "86:1", null));

		cache.invalidateCacheElement("177:1");
		assertNull(cache.getAttributes("177", "177:1", null));
	}

	@Test
	public void entriesExpireAfterTheirTimeToLiveAndTheFullCacheMakesRoom() throws Exception {
		AttributeValueCache cache = cache("AVC2", "300");
		cache.updateCache("177", "177:1", port("port1"));
		// The sleep makes 177:1 die first, so it is the entry removed when 177:3 arrives with the
		// cache at two entries.
		Thread.sleep(5);
		cache.updateCache("177", "177:2", port("port2"));
		cache.updateCache("177", "177:3", port("port3"));
		assertNull(cache.getAttributes("177", "177:1", null));
		assertEquals("port2", cache.getAttributes("177", "177:2", null).get("1"));

		// 400 ms exceeds the 300 ms time to live, so 177:3 is gone.
		Thread.sleep(400);
		assertNull(cache.getAttributes("177", "177:3", null));
	}
}
