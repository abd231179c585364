package no.dravivio.il.axxrpc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.dravivio.common.Logger;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.thread.DistributorThreadContainer;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/**
 * Checks the connection to one NE through its adapter (the adapter reads the NE's info page again)
 * each time it runs. It hands the result to the adapter as a ping report of the address it talks
 * to (so the adapter's access helper sees the address connected again once the NE is back), and
 * tells its notification listeners when the connection changes: an NeMgtNotification of type 1
 * when it is lost, of type 2 when it is back. It runs as a periodic task of the
 * DistributorThreadContainer, and does nothing until start() and after shutdown().
 */
public class AxxRpcPinger implements Runnable {

	private static final Logger log = Logger.getLogger();

	/** Management notification types. */
	public static final int CONNECTION_LOST = 1;
	public static final int CONNECTION_OK = 2;

	private final XmlRpcAdapter adapter;
	private final MOID neId;
	/**
	 * Copy-on-write, so listeners can be added while a run is telling the others of a change.
	 */
	private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();
	private volatile boolean started = false;
	private volatile boolean stopped = false;
	/**
	 * Starts true, so a first check that finds the NE up sends nothing, and a first failure sends
	 * CONNECTION_LOST.
	 */
	private volatile boolean connected = true;

	/** Checks the NE behind adapter, whose root object is the bean rootClazz "eqroot" of rid. */
	public AxxRpcPinger(XmlRpcAdapter adapter, RID rid, String rootClazz) {
		this.adapter = adapter;
		this.neId = new MOID(rootClazz, "eqroot", rid);
	}

	/** A null listener is left out. */
	public void addNotificationListener(NotificationListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * From now on each run checks the connection; the first check runs at once on a thread of
	 * group. The connection counts as up until a check finds it down.
	 */
	public void start(ThreadGroup group) {
		started = true;
		Thread first = new Thread(group, this, "AxxRpcPinger:" + adapter.getIp());
		first.setDaemon(true);
		first.start();
	}

	/** The connection as the last check found it. */
	public boolean isConnected() {
		return connected;
	}

	/** Checks the connection once; a change is told to the listeners. */
	public synchronized void run() {
		if (!started || stopped) {
			return;
		}
		boolean up;
		try {
			adapter.connect();
			up = true;
		}
		catch (Exception e) {
			log.debug("No connection to " + adapter.getIp() + ": " + e);
			up = false;
		}
		// The report goes to the adapter on every run, up or down, not only on a change.
		adapter.handlePingReport(new PingReport(adapter.getIp(), up));
		// stopped is checked again because shutdown() may come during connect(); after it no
		// notification goes out.
		if (up != connected && !stopped) {
			connected = up;
			log.info("Connection to " + adapter.getIp() + (up ? " restored" : " lost"));
			NeMgtNotification notification = new NeMgtNotification(up ? CONNECTION_OK : CONNECTION_LOST, neId,
					SequenceNumberGenerator.getInstance().getSequnceNumber(), System.currentTimeMillis());
			notification.setMeMoid(neId);
			for (NotificationListener listener : listeners) {
				// A failing listener is logged, and the remaining listeners still hear of the
				// change.
				try {
					listener.handleNotification(notification, null);
				}
				catch (RuntimeException e) {
					log.error("A listener failed on " + notification, e);
				}
			}
		}
	}

	/** Runs no more, and is taken off the DistributorThreadContainer. */
	public void shutdown() {
		stopped = true;
		DistributorThreadContainer.getInstance().removeTask(this);
	}
}
