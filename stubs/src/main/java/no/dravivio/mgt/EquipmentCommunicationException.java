// Stand-in for the host's exception for a lost or refused connection to an NE.
package no.dravivio.mgt;

import no.dravivio.common.msg.CommunicationException;

public class EquipmentCommunicationException extends CommunicationException {

	private final MOID moid;

	public EquipmentCommunicationException(String text, MOID moid) {
		this(0, text, moid);
	}

	public EquipmentCommunicationException(int msgId, String text, MOID moid) {
		super(msgId, text);
		this.moid = moid;
	}
}
