package no.dravivio.il.axxrpc;

import no.dravivio.common.msg.RemoteException;

/**
 * An error the NE reports for a request or one of its operations: the NE's error code, the id the
 * error refers to and the NE's message. The text is the NE's message with the code, e.g.
 * "No such instance (20010)".
 */
public class AxxRpcException extends RemoteException {

	private String i = null;

	/**
	 * The code is kept both as the RemoteException's code and at the end of the text.
	 */
	public AxxRpcException(int errorCode, String i, String msg) {
		super(errorCode, msg + " (" + errorCode + ")");
		this.i = i;
	}

	public String getI() {
		return i;
	}
}
