// Stand-in for the host's SystemException.
package no.dravivio.common.msg;

public class SystemException extends AxxRuntimeException {

	public SystemException(String text) {
		super(text);
	}

	public SystemException(int msgId, String text) {
		super(msgId, text);
	}
}
