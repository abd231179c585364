// Stand-in for the host's runner of periodic tasks (such as the NE pingers): per task type a few
// threads that run each task of the type every polling interval, and at least the type's minimum
// delay after its previous run ended. A new task first runs one minimum delay after it was added.
package no.dravivio.common.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import no.dravivio.common.Logger;

public class DistributorThreadContainer {

	private static final Logger log = Logger.getLogger(DistributorThreadContainer.class);

	private static final DistributorThreadContainer INSTANCE = new DistributorThreadContainer();

	private final Map<String, Distributor> types = new ConcurrentHashMap<String, Distributor>();

	public static DistributorThreadContainer getInstance() {
		return INSTANCE;
	}

	public boolean distributorTypeExists(String name) {
		return types.containsKey(name);
	}

	/** Adds the type of config; a type that exists already keeps its settings and tasks. */
	public synchronized void addDistributorType(DistributorThreadConfig config) {
		if (!types.containsKey(config.getName())) {
			types.put(config.getName(), new Distributor(config));
		}
	}

	/** Runs task periodically as a task of the type name; IllegalArgumentException for an unknown type. */
	public void addTask(String name, Runnable task) {
		Distributor distributor = types.get(name);
		if (distributor == null) {
			throw new IllegalArgumentException("No distributor type " + name);
		}
		distributor.add(task);
	}

	/** Runs task no more, whatever its type. */
	public void removeTask(Runnable task) {
		for (Distributor distributor : types.values()) {
			distributor.remove(task);
		}
	}

	/** The threads and tasks of one type. */
	private static class Distributor {

		private final DistributorThreadConfig config;
		private final ScheduledThreadPoolExecutor executor;
		private final Map<Runnable, ScheduledFuture<?>> tasks = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

		Distributor(DistributorThreadConfig config) {
			this.config = config;
			AtomicInteger count = new AtomicInteger();
			executor = new ScheduledThreadPoolExecutor(Math.max(1, config.getNoThreads()), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, config.getName() + "-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});
			executor.setRemoveOnCancelPolicy(true);
		}

		void add(Runnable task) {
			schedule(task, TimeUnit.SECONDS.toMillis(config.getMinDelay()));
		}

		void remove(Runnable task) {
			synchronized (tasks) {
				ScheduledFuture<?> next = tasks.remove(task);
				if (next != null) {
					next.cancel(false);
				}
			}
		}

		private void schedule(Runnable task, long delay) {
			tasks.put(task, executor.schedule(new Runnable() {
				public void run() {
					runOnce(task);
				}
			}, delay, TimeUnit.MILLISECONDS));
		}

		private void runOnce(Runnable task) {
			long start = System.currentTimeMillis();
			try {
				task.run();
			}
			catch (RuntimeException e) {
				log.error(config.getName() + ": task " + task + " failed", e);
			}
			long end = System.currentTimeMillis();
			long next = Math.max(start + TimeUnit.SECONDS.toMillis(config.getPollingInterval()),
					end + TimeUnit.SECONDS.toMillis(config.getMinDelay()));
			synchronized (tasks) {
				if (tasks.containsKey(task)) {
					schedule(task, Math.max(0, next - end));
				}
			}
		}
	}
}
