// Stand-in for the host's RemoteException.
package no.dravivio.common.msg;

public class RemoteException extends SystemException {

	public RemoteException(String text) {
		super(text);
	}

	public RemoteException(int msgId, String text) {
		super(msgId, text);
	}
}
