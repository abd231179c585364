package no.dravivio.il.snmp;

/**
 * The SNMP signature entry of an NE type: the bean class and the object id of its root object.
 */
public class SnmpConfigEntry {

	/**
	 * Either may be null, but SnmpDiscovery never builds an entry with both null.
	 */
	private final String eqRootClass;
	private final String eqRootOid;

	public SnmpConfigEntry(String eqRootClass, String eqRootOid) {
		this.eqRootClass = eqRootClass;
		this.eqRootOid = eqRootOid;
	}

	/** null when the entry does not say. */
	public String getEqRootClass() {
		return eqRootClass;
	}

	/** null when the entry does not say. */
	public String getEqRootOid() {
		return eqRootOid;
	}
}
