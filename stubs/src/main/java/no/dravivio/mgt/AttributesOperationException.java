// Stand-in for the host's exception for a failed operation on attributes.
package no.dravivio.mgt;

import no.dravivio.common.msg.Msg;

public class AttributesOperationException extends OperationException {

	public AttributesOperationException(String text) {
		super(text);
	}

	public AttributesOperationException(MOID moid, String text) {
		super(text);
	}

	public AttributesOperationException(Msg msg) {
		super(msg.getMsg());
	}
}
