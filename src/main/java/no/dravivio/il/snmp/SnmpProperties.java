package no.dravivio.il.snmp;

import no.dravivio.im.common.ComProperties;

/**
 * The SNMP settings of an NE: its communication settings.
 */
public class SnmpProperties extends ComProperties {

	private static final long serialVersionUID = 1L;

	/**
	 * The NE's IP is the only argument; all settings are in ComProperties.
	 */
	public SnmpProperties(String ip) {
		super(ip);
	}
}
