// Stand-in for the host's access helper: picks the interface to talk to an NE on, among the
// resource's main IP and its IP aliases, from the ping reports of those addresses, and keeps
// whether each address is connected. Loaded by name by the resource.
package no.dravivio.im.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import no.dravivio.common.Logger;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.mgt.NetworkElementResource;

public class IPAccessHelperImpl implements IPAccessHelper {

	private static final Logger log = Logger.getLogger(IPAccessHelperImpl.class);

	private final NetworkElementResource resource;

	/** Connected state per address; an address not in it has not been reported. */
	private final Map<String, Boolean> connected = new HashMap<String, Boolean>();

	private boolean shutdown = false;

	/** The main IP counts as connected until a ping report or setConnected says otherwise. */
	public IPAccessHelperImpl(NetworkElementResource resource) {
		this.resource = resource;
		connected.put(resource.getMainIp(), Boolean.TRUE);
	}

	/** The main IP and then the aliases, each once. */
	private Vector<String> interfaces() {
		Vector<String> ips = new Vector<String>();
		ips.add(resource.getMainIp());
		Set<String> aliases = resource.getIpAliases();
		if (aliases != null) {
			for (String alias : aliases) {
				if (!ips.contains(alias)) {
					ips.add(alias);
				}
			}
		}
		return ips;
	}

	/** The main IP when it is connected, else the first connected alias, else the main IP. */
	public synchronized String getRecommendedInterface() {
		for (String ip : interfaces()) {
			if (Boolean.TRUE.equals(connected.get(ip))) {
				return ip;
			}
		}
		return resource.getMainIp();
	}

	/** The connected ones of the main IP and the aliases, main IP first. */
	public synchronized Vector<String> getConnectedIPs() {
		Vector<String> ips = new Vector<String>();
		for (String ip : interfaces()) {
			if (Boolean.TRUE.equals(connected.get(ip))) {
				ips.add(ip);
			}
		}
		return ips;
	}

	public synchronized void setConnected(String ip, boolean isConnected) {
		Boolean old = connected.put(ip, Boolean.valueOf(isConnected));
		if (old == null || old.booleanValue() != isConnected) {
			log.info(ip + (isConnected ? " connected" : " not connected"));
		}
	}

	/** After shutdown, reports are ignored. */
	public void handlePingReport(PingReport pingReport) {
		synchronized (this) {
			if (shutdown) {
				return;
			}
		}
		setConnected(pingReport.getIp(), pingReport.isReachable());
	}

	public synchronized void shutdown() {
		shutdown = true;
	}
}
