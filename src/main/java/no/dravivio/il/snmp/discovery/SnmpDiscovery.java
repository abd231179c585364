package no.dravivio.il.snmp.discovery;

import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentListImpl;

/**
 * The SNMP signatures of the NE types, read from the equipment component list: the properties
 * SNMP_EQROOT_CLASS and SNMP_EQROOT_OID of the type's component.
 */
public class SnmpDiscovery {

	private static final String PROP_EQROOT_CLASS = "SNMP_EQROOT_CLASS";
	private static final String PROP_EQROOT_OID = "SNMP_EQROOT_OID";

	/** null when the type is unknown or its component has neither property. */
	public static SnmpConfigEntry getConfigEntry(String eqType) {
		// The equipment type names the component in the list.
		Component component = ComponentListImpl.getInstance().getComponent(eqType);
		if (component == null) {
			return null;
		}
		String rootClass = component.getProperty(PROP_EQROOT_CLASS);
		String rootOid = component.getProperty(PROP_EQROOT_OID);
		// An entry is still returned when only one property is set; the other is then null.
		if (rootClass == null && rootOid == null) {
			return null;
		}
		return new SnmpConfigEntry(rootClass, rootOid);
	}
}
