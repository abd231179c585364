// Stand-in for the host's NE management notification about the connection to an NE: type 1
// connection lost, 2 connection ok (restored), 4 alarm resync start, 5 alarm resync end.
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class NeMgtNotification extends Notification {

	private final int mgtNotifType;
	private boolean rebootRelated = false;

	/** A notification of type mgtNotifType about the NE neId, with the next EMS sequence number. */
	public NeMgtNotification(int mgtNotifType, MOID neId) {
		this(mgtNotifType, neId, SequenceNumberGenerator.getInstance().getSequnceNumber(), System.currentTimeMillis());
	}

	public NeMgtNotification(int mgtNotifType, MOID neId, long sequenceNumber, long emsTimeStamp) {
		super(neId, sequenceNumber);
		this.mgtNotifType = mgtNotifType;
		setEmsTimeStamp(emsTimeStamp);
	}

	public int getMgtNotifType() {
		return mgtNotifType;
	}

	/** Marks a connection ok that follows a restart of the NE (or events lost on it). */
	public void setRebootRelated(boolean rebootRelated) {
		this.rebootRelated = rebootRelated;
	}

	/**
	 * True when the NE's notification logs were emptied, so their sequence numbers begin again; the
	 * stand-in host learns no such thing, its sync managers see the numbers start over.
	 */
	public boolean isNotificationLogsCleared() {
		return false;
	}

	protected String details() {
		String[] names = { null, "connection lost", "connection ok", null, "resync start", "resync end" };
		String name = mgtNotifType > 0 && mgtNotifType < names.length ? names[mgtNotifType] : null;
		return "type=" + mgtNotifType + (name == null ? "" : " (" + name + ")") + (rebootRelated ? " reboot" : "");
	}
}
