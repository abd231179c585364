/*
 * Builds a delete request from the operation's instance fields; reading the response is left to
 * the inherited parser.
 */
package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.batch.XmlBatchOp;

/**
 * Deletes one instance.
 */
public class XmlDeleteParser extends XmlAbstractGetParser {

	private XmlBatchOp op = null;

	public XmlDeleteParser(XmlBatchOp op, int opid) {
		super(op, opid);
		this.op = op;
	}

	public String buildRequest() {
		// With opid 4 this gives <delete id="4">, the moid element, then </delete>.
		return "<delete id=\"" + getOpid() + "\">"
				+ createMoidType(op.getClazzId(), op.getOid(), op.getOidPattern(), op.getOidNumbers()) + "</delete>";
	}
}
