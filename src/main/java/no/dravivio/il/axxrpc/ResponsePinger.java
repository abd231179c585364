package no.dravivio.il.axxrpc;

import java.net.InetSocketAddress;
import java.net.Socket;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.netw.PingReport;

/**
 * Checks, now and then every "ResponsePinger.interval" ms of the profile (10000 when unset), that
 * an NE address answers on one of its HTTP ports, and hands each result to the adapter as a
 * PingReport.
 */
public class ResponsePinger extends Thread {

	private static final Logger log = Logger.getLogger();

	private AxxRpcAdapter adapter = null;
	private String ip = null;
	private int[] ports = null;
	private long interval = 10000;
	private volatile boolean running = true;

	public ResponsePinger(AxxRpcAdapter adapter, String ip, int[] ports) {
		super("ResponsePinger-" + ip);
		this.adapter = adapter;
		this.ip = ip;
		this.ports = ports;
		interval = Long.parseLong(ApplicationRunner.getCurrentProfile().getProperty("ResponsePinger.interval", "10000"));
		setDaemon(true);
		// Starts as a daemon from the constructor, so it begins checking at once and does not keep
		// the JVM alive.
		start();
	}

	public void run() {
		while (running) {
			boolean reachable = false;
			// The first port to accept a TCP connection within 5 s counts as an answer; no HTTP
			// request is made.
			for (int i = 0; i < ports.length && !reachable; i++) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(ip, ports[i]), 5000);
					reachable = true;
				}
				catch (Exception e) {
					log.debug(ip + ":" + ports[i] + " does not answer: " + e);
				}
			}
			// No report after shutdown(), even when shutdown came during the checks.
			if (running) {
				adapter.handlePingReport(new PingReport(ip, reachable));
			}
			try {
				// shutdown() interrupts this sleep, so the loop ends without waiting out the
				// interval.
				sleep(interval);
			}
			catch (InterruptedException e) {
			}
		}
	}

	public void shutdown() {
		running = false;
		interrupt();
	}
}
