// Stand-in for the host's access helper type: picks the interface of an NE to talk to.
package no.dravivio.common.netw;

import java.util.Vector;

public interface IPAccessHelper extends PingReportListener {

	String getRecommendedInterface();

	Vector<String> getConnectedIPs();

	void setConnected(String ip, boolean connected);

	void shutdown();
}
