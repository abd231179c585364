package no.dravivio.il.snmp;

import java.util.Properties;

/**
 * The SNMP settings of an NE, its address under the key "ip".
 */
public class SnmpProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final String IP = "ip";

	public SnmpProperties(String ip) {
		setProperty(IP, ip);
	}

	public String getIp() {
		return getProperty(IP);
	}
}
