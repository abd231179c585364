package no.dravivio.il.axxrpc.batch;

/**
 * Ends the session on the NE.
 */
public class XmlBatchLogout extends XmlBatchOp {

	public XmlBatchLogout() {
		// A logout addresses no instance, so all ids stay null.
		super(null, null, null, null);
	}

	public int getType() {
		return OP_LOGOUT;
	}
}
