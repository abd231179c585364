// Stand-in for the host's ping report: whether an address answered.
package no.dravivio.common.netw;

public class PingReport {

	private final String ip;
	private final boolean reachable;

	public PingReport(String ip, boolean reachable) {
		this.ip = ip;
		this.reachable = reachable;
	}

	public String getIp() {
		return ip;
	}

	public boolean isReachable() {
		return reachable;
	}
}
