// Stand-in for the host's event notification: a one-off event on its source (no state to clear).
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class EventNotification extends Notification {

	private String eventId;
	private String eventType;
	private String description;

	public EventNotification(MOID source, long sequenceNumber) {
		super(source, sequenceNumber);
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	protected String details() {
		return "eventId=" + eventId + " type=" + eventType + " description=\"" + description + "\"";
	}
}
