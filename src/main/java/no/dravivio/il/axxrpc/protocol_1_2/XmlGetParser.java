package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.batch.XmlBatchOp;

/**
 * Reads the attributes of one instance: {@code <get id="1"><moid c="86"><ai i="1" v="3"/></moid></get>}.
 */
public class XmlGetParser extends XmlAbstractGetParser {

	private XmlBatchOp op = null;

	public XmlGetParser(XmlBatchOp op, int opid) {
		super(op, opid);
		this.op = op;
	}

	public String buildRequest() {
		return "<get id=\"" + getOpid() + "\">"
				+ createMoidType(op.getClazzId(), op.getOid(), op.getOidPattern(), op.getOidNumbers()) + "</get>";
	}
}
