// Stand-in for the host's configuration container base class: the entries in the order they were
// added, the container's id, and the resolver the type manager runs after loading.
package no.dravivio.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigContainerImpl implements ConfigContainer {

	private final Map<Object, Object> entries = new LinkedHashMap<Object, Object>();

	private String id;

	private EntityResolver resolver;

	public ConfigContainerImpl() {
	}

	/** Stores value under key; a key added again keeps its place and gets the new value. */
	public void add(Object key, Object value) {
		synchronized (entries) {
			entries.put(key, value);
		}
	}

	public Object get(Object key) {
		synchronized (entries) {
			return entries.get(key);
		}
	}

	public boolean containsKey(Object key) {
		synchronized (entries) {
			return entries.containsKey(key);
		}
	}

	/** A copy of the values in insertion order (one per key), so a resolver may add while walking it. */
	public Collection<Object> values() {
		synchronized (entries) {
			return new ArrayList<Object>(entries.values());
		}
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public void setEntityResolver(EntityResolver r) {
		this.resolver = r;
	}

	EntityResolver getEntityResolver() {
		return resolver;
	}
}
