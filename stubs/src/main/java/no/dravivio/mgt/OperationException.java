// Stand-in for the host's exception for a failed operation on a managed object.
package no.dravivio.mgt;

import no.dravivio.common.msg.AxxRuntimeException;

public class OperationException extends AxxRuntimeException {

	public OperationException(String text) {
		super(text);
	}
}
