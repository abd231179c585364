// Stand-in for the host's ping report listener type.
package no.dravivio.common.netw;

public interface PingReportListener {

	void handlePingReport(PingReport pingReport);
}
