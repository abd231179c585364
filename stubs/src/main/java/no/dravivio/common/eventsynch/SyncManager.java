// Stand-in for the host's event synchroniser of one stream of sequence-numbered events (for
// example an NE's alarms): it hands the events on to its listener in sequence number order, once
// each. An event that comes after a gap makes it read the missed events from the source first;
// events the source no longer has are reported as lost. After a lost connection it reads what the
// source logged meanwhile. Reading is done on a thread of its own (in the thread group it was
// given), tried again every RETRY_DELAY ms until the source answers.
package no.dravivio.common.eventsynch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.Logger;

public class SyncManager implements Runnable {

	private static final Logger log = Logger.getLogger(SyncManager.class);

	/** ms between two tries to read the source when it could not tell its last sequence number. */
	static final long RETRY_DELAY = 5000;

	private final SyncListener listener;
	private final SyncSource source;
	private final String name;
	private final ThreadGroup threadGroup;
	private GetManySyncSource getManySource;

	/** The sequence number of the last event handed on, -1 before the first one is known. */
	private long last = -1;
	private boolean stopped = false;
	private boolean connectionLost = false;
	private ScheduledExecutorService worker;
	private ScheduledFuture<?> pendingPass;

	/** Starts at once: it reads the source's last sequence number, the one it goes on from. */
	public SyncManager(SyncListener listener, SyncSource source, String name, ThreadGroup threadGroup) {
		this.listener = listener;
		this.source = source;
		this.name = name;
		this.threadGroup = threadGroup;
		schedulePass(0);
	}

	public String getName() {
		return name;
	}

	/** Missed events are then read with one request to it, the ones it fails to give one by one. */
	public synchronized void setGetManySyncSource(GetManySyncSource getManySource) {
		this.getManySource = getManySource;
	}

	/**
	 * New events (name is the sender's name for this manager). Each is handed on once, in order;
	 * one already handed on is dropped, a gap before one is first filled from the source. Events
	 * without a sequence number (0 or less) are handed on as they are. A stopped manager drops
	 * them: run() reads them from the source.
	 */
	public synchronized void handleEvents(List<Syncable> events, String name) {
		if (stopped) {
			log.debug(this.name + " stopped, " + events.size() + " events left to the source");
			return;
		}
		List<Syncable> sorted = new ArrayList<Syncable>(events);
		sorted.sort(new Comparator<Syncable>() {
			public int compare(Syncable a, Syncable b) {
				return Long.compare(a.getSequenceNumber(), b.getSequenceNumber());
			}
		});
		List<Syncable> out = new ArrayList<Syncable>();
		boolean complete = true;
		for (Syncable event : sorted) {
			long seq = event.getSequenceNumber();
			if (seq > 0 && last >= 0 && seq <= last) {
				log.debug(this.name + ": event " + seq + " already handed on");
				continue;
			}
			if (seq > 0 && last >= 0 && seq > last + 1) {
				complete &= fill(last + 1, seq - 1, out);
			}
			out.add(event);
			if (seq > 0) {
				last = seq;
			}
		}
		deliver(out, complete);
	}

	/**
	 * lost: the connection to the source is lost, nothing is read from it until it is back. Back
	 * again, the events logged meanwhile are read. logsCleared: the source's numbers began again,
	 * so the manager goes on from the source's last number as at its start.
	 */
	public synchronized void setConnectionLost(boolean lost, boolean logsCleared) {
		connectionLost = lost;
		if (logsCleared) {
			last = -1;
		}
		if (lost) {
			cancelPass();
		}
		else {
			schedulePass(0);
		}
	}

	/** Stops: events are dropped and the source is not read until run() is called. */
	public synchronized void shutdown() {
		stopped = true;
		cancelPass();
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
	}

	/** Starts (again) and reads the events the source logged since the last one handed on. */
	public void run() {
		synchronized (this) {
			stopped = false;
		}
		if (!pass()) {
			schedulePass(RETRY_DELAY);
		}
	}

	/**
	 * Reads the source's last number and the events up to it that were not handed on. False when
	 * the source could not tell its last number. A last number below the one handed on means the
	 * source began again: the events were lost, and the source's events from 1 are read.
	 */
	private synchronized boolean pass() {
		if (stopped || connectionLost) {
			return true;
		}
		long sourceLast;
		try {
			sourceLast = source.getLast();
		}
		catch (SyncException e) {
			log.warn(name + ": could not read the last sequence number: " + e.getCause());
			return false;
		}
		if (sourceLast < 0) {
			log.debug(name + ": the source cannot tell its last sequence number now (" + sourceLast + ")");
			return false;
		}
		if (last < 0) {
			last = sourceLast;
			log.debug(name + " goes on from " + last);
			return true;
		}
		boolean complete = true;
		if (sourceLast < last) {
			log.warn(name + ": the source's sequence numbers began again (" + sourceLast + " < " + last + ")");
			complete = false;
			last = 0;
		}
		List<Syncable> out = new ArrayList<Syncable>();
		if (sourceLast > last) {
			complete &= fill(last + 1, sourceLast, out);
			last = sourceLast;
		}
		deliver(out, complete);
		return true;
	}

	/** Adds the source's events from to to (both included) to out in order; false if some lack. */
	private boolean fill(long from, long to, List<Syncable> out) {
		log.info(name + ": reading missed events " + from + " to " + to);
		Map<Long, Syncable> got = new TreeMap<Long, Syncable>();
		if (getManySource != null) {
			Set<SeqNo> wanted = new TreeSet<SeqNo>();
			for (long seq = from; seq <= to; seq++) {
				wanted.add(new SeqNo(seq));
			}
			try {
				List<Syncable> many = getManySource.getMany(wanted);
				for (Syncable event : many == null ? new ArrayList<Syncable>() : many) {
					long seq = event == null ? -1 : event.getSequenceNumber();
					if (seq >= from && seq <= to) {
						got.put(seq, event);
					}
				}
			}
			catch (SyncException e) {
				log.debug(name + ": reading " + from + " to " + to + " at once failed, one by one now: " + e.getCause());
			}
		}
		for (long seq = from; seq <= to; seq++) {
			if (!got.containsKey(seq)) {
				try {
					Syncable event = source.get(seq);
					if (event != null) {
						got.put(seq, event);
					}
				}
				catch (SyncException e) {
					log.warn(name + ": event " + seq + " could not be read: " + e.getCause());
				}
			}
		}
		out.addAll(got.values());
		return got.size() == to - from + 1;
	}

	/** Reports a loss first, then hands on the events. */
	private void deliver(List<Syncable> events, boolean complete) {
		try {
			if (!complete) {
				listener.lostEvents(name);
			}
			if (!events.isEmpty()) {
				listener.handleEvents(events, name);
			}
		}
		catch (RuntimeException e) {
			log.error(name + ": the listener failed on " + events.size() + " events", e);
		}
	}

	private synchronized void schedulePass(long delay) {
		if (stopped || connectionLost) {
			return;
		}
		cancelPass();
		if (worker == null) {
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(threadGroup, r, "SyncManager " + name);
					t.setDaemon(true);
					return t;
				}
			});
			executor.setRemoveOnCancelPolicy(true);
			worker = executor;
		}
		pendingPass = worker.schedule(new Runnable() {
			public void run() {
				if (!pass()) {
					schedulePass(RETRY_DELAY);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	private void cancelPass() {
		if (pendingPass != null) {
			pendingPass.cancel(false);
			pendingPass = null;
		}
	}
}
