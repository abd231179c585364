// Stand-in for the host's settings of one type of periodic tasks in the DistributorThreadContainer:
// how often each task runs, the least pause after a run, and how many threads share the tasks.
package no.dravivio.common.thread;

import java.util.Properties;

public class DistributorThreadConfig {

	private final String name;
	private long pollingInterval;
	private long minDelay;
	private int noThreads;

	/** pollingInterval: s from the start of one run of a task to the next; minDelay: s at least after a run. */
	public DistributorThreadConfig(String name, long pollingInterval, long minDelay, int noThreads) {
		this.name = name;
		this.pollingInterval = pollingInterval;
		this.minDelay = minDelay;
		this.noThreads = noThreads;
	}

	/** Takes "<name>.pollingInterval", "<name>.minDelay" and "<name>.threads" from props when set. */
	public void readProperties(Properties props) {
		pollingInterval = Long.parseLong(props.getProperty(name + ".pollingInterval", Long.toString(pollingInterval)).trim());
		minDelay = Long.parseLong(props.getProperty(name + ".minDelay", Long.toString(minDelay)).trim());
		noThreads = Integer.parseInt(props.getProperty(name + ".threads", Integer.toString(noThreads)).trim());
	}

	public String getName() {
		return name;
	}

	public long getPollingInterval() {
		return pollingInterval;
	}

	public long getMinDelay() {
		return minDelay;
	}

	public int getNoThreads() {
		return noThreads;
	}
}
