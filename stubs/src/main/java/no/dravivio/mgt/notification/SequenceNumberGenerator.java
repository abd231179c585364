// Stand-in for the host's EMS sequence numbers: one increasing number per notification, shared by
// the whole process.
package no.dravivio.mgt.notification;

import java.util.concurrent.atomic.AtomicLong;

public class SequenceNumberGenerator {

	private static final SequenceNumberGenerator INSTANCE = new SequenceNumberGenerator();

	private final AtomicLong last = new AtomicLong();

	public static SequenceNumberGenerator getInstance() {
		return INSTANCE;
	}

	/** The next number: 1, 2, 3... */
	public long getSequnceNumber() {
		return last.incrementAndGet();
	}
}
