package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.axxrpc.batch.XmlBatchSet;

/**
 * Writes attributes of one instance: a moid and an attribute value list.
 */
public class XmlSetParser extends XmlAbstractGetParser {

	private XmlBatchSet op = null;

	public XmlSetParser(XmlBatchOp op, int opid) {
		super(op, opid);
		this.op = (XmlBatchSet) op;
	}

	public String buildRequest() {
		// The moid must come before the attribute value list.
		return "<set id=\"" + getOpid() + "\">"
				+ createMoidType(op.getClazzId(), op.getOid(), op.getOidPattern(), op.getOidNumbers())
				+ createAVLBlock(op.getAttributeMap(), -1) + "</set>";
	}
}
