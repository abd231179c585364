// Stand-in for the host's CommunicationException.
package no.dravivio.common.msg;

public class CommunicationException extends SystemException {

	public CommunicationException(String text) {
		super(text);
	}

	public CommunicationException(int msgId, String text) {
		super(msgId, text);
	}
}
