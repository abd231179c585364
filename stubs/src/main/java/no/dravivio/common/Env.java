// Stand-in for the host's process-wide environment: named values shared by the host's parts.
package no.dravivio.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Env {

	private static final Env INSTANCE = new Env();

	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public static Env getInstance() {
		return INSTANCE;
	}

	public Object getObject(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	/** True when the value of key is Boolean.TRUE or the text "true" (case ignored); else false. */
	public boolean getBoolean(String key) {
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
	}
}
