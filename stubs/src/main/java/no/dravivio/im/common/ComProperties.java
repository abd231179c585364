// Stand-in for the host's communication properties: the settings of a connection to an NE,
// its address under the key "ip".
package no.dravivio.im.common;

import java.util.Properties;

public class ComProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final String IP = "ip";

	public ComProperties(String ip) {
		setProperty(IP, ip);
	}

	public String getIp() {
		return getProperty(IP);
	}
}
