// Stand-in for the host's exception for a failed attribute operation.
package no.dravivio.mgt;

import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.Msg;

public class AttributesOperationException extends AxxRuntimeException {

	public AttributesOperationException(String text) {
		super(text);
	}

	public AttributesOperationException(Msg msg) {
		super(msg);
	}
}
