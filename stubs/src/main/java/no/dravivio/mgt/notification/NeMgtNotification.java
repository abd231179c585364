// Stand-in for the host's NE management notification: type 1 connection lost, 2 connection ok.
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class NeMgtNotification extends Notification {

	private final int mgtNotifType;
	private final MOID neId;

	public NeMgtNotification(int mgtNotifType, MOID neId) {
		this.mgtNotifType = mgtNotifType;
		this.neId = neId;
	}

	public int getMgtNotifType() {
		return mgtNotifType;
	}
}
