package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.batch.XmlBatchOp;

/**
 * Ends the session; the response is read as a login's is.
 */
public class XmlLogoutParser extends XmlLoginParser {

	public XmlLogoutParser(XmlBatchOp op, int opid) {
		super(op, opid);
	}

	public String buildRequest() {
		// Only the request differs; an err in the response lands under "ERROR".
		return "<logout id=\"" + getOpid() + "\"/>";
	}
}
