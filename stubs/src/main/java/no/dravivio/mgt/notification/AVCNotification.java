// Stand-in for the host's attribute value change notification: attributes of the source object
// changed; the list holds the new values when they are known (it may be empty: read them again).
package no.dravivio.mgt.notification;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class AVCNotification extends Notification {

	private final AttributeList attributes;
	private final int sourceIndicator;

	/** sourceIndicator tells what made the change (1: an operation on the NE). */
	public AVCNotification(MOID source, long sequenceNumber, AttributeList attributes, int sourceIndicator) {
		super(source, sequenceNumber);
		this.attributes = attributes;
		this.sourceIndicator = sourceIndicator;
	}

	protected String details() {
		return "attributes=" + attributes + " sourceIndicator=" + sourceIndicator;
	}
}
