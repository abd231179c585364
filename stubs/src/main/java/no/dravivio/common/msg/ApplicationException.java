// Stand-in for the host's ApplicationException.
package no.dravivio.common.msg;

public class ApplicationException extends AxxRuntimeException {

	public ApplicationException(String text) {
		super(text);
	}
}
