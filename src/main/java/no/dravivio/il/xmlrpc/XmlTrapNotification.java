package no.dravivio.il.xmlrpc;

import java.util.Collections;
import java.util.Map;

/**
 * One SNMP trap of an NE as the XmlTrapNotificationMapper reads it: the trap's specific type
 * (1 clearable alarm, 2 alarm that is not clearable, 3 event, 4 protection switch, 5 object
 * created, 6 object deleted, 7 attribute changed) and its variables, values by variable oid.
 */
public class XmlTrapNotification {

	private final int type;
	private final Map<String, Object> data;

	public XmlTrapNotification(int type, Map<String, Object> data) {
		this.type = type;
		// The map is held as given, not copied.
		this.data = data;
	}

	public int getXmlTrapNotificationType() {
		return type;
	}

	/** The value of the variable oid key, or null when the trap has none (or key is null). */
	public Object getDataEntry(String key) {
		// Guarded because some maps, ConcurrentHashMap among them, throw on get(null).
		return key == null ? null : data.get(key);
	}

	/** All variables, values by oid; read only. */
	public Map<String, Object> getDataMap() {
		// A read-only view, so later changes to the backing map still show through.
		return Collections.unmodifiableMap(data);
	}

	public String toString() {
		return "XmlTrapNotification type=" + type + " " + data;
	}
}
