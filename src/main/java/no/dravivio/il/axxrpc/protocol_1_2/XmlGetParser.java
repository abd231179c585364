package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.batch.XmlBatchGet;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;

/**
 * Reads the attributes of one instance: {@code <get id="1"><moid c="86"><ai i="1" v="3"/></moid></get>},
 * with {@code <al><a i="3"/>..</al>} when only some attributes are wanted.
 */
public class XmlGetParser extends XmlAbstractGetParser {

	private XmlBatchGet op = null;

	public XmlGetParser(XmlBatchOp op, int opid) {
		super(op, opid);
		this.op = (XmlBatchGet) op;
	}

	public String buildRequest() {
		StringBuilder buf = new StringBuilder();
		buf.append("<get id=\"").append(getOpid()).append("\">");
		buf.append(createMoidType(op.getClazzId(), op.getOid(), op.getOidPattern(), op.getOidNumbers()));
		// A null list leaves out al, asking for all attributes. An empty list sends an empty al.
		if (op.getAttributeList() != null) {
			buf.append("<al>");
			for (String attribute : op.getAttributeList()) {
				// Each attribute id is written as given into the i attribute.
				buf.append("<a i=\"").append(attribute).append("\"/>");
			}
			buf.append("</al>");
		}
		buf.append("</get>");
		return buf.toString();
	}
}
