// Stand-in for the host's protection switch notification: traffic of the source switched from one
// object to another, of a switch type and for a reason.
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class ProtectionSwitchNotification extends Notification {

	private String switchId;
	private String switchType;
	private String switchReason;
	private MOID switchFromMO;
	private MOID switchToMO;

	public ProtectionSwitchNotification(MOID source, long sequenceNumber) {
		super(source, sequenceNumber);
	}

	public void setSwitchId(String switchId) {
		this.switchId = switchId;
	}

	public void setSwitchType(String switchType) {
		this.switchType = switchType;
	}

	public void setSwitchReason(String switchReason) {
		this.switchReason = switchReason;
	}

	public void setSwitchFromMO(MOID switchFromMO) {
		this.switchFromMO = switchFromMO;
	}

	public void setSwitchToMO(MOID switchToMO) {
		this.switchToMO = switchToMO;
	}

	protected String details() {
		return "switchId=" + switchId + " type=" + switchType + " reason=" + switchReason + " from=" + switchFromMO + " to="
				+ switchToMO;
	}
}
