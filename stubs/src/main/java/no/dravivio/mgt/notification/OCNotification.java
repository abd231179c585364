// Stand-in for the host's object creation notification: the source object was created.
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class OCNotification extends Notification {

	private final int sourceIndicator;

	/** sourceIndicator tells what made the change (1: an operation on the NE). */
	public OCNotification(MOID source, long sequenceNumber, int sourceIndicator) {
		super(source, sequenceNumber);
		this.sourceIndicator = sourceIndicator;
	}

	protected String details() {
		return "sourceIndicator=" + sourceIndicator;
	}
}
