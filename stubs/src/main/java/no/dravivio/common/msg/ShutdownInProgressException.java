// Stand-in for the host's ShutdownInProgressException.
package no.dravivio.common.msg;

public class ShutdownInProgressException extends SystemException {

	public ShutdownInProgressException(String text) {
		super(text);
	}
}
