package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.batch.XmlBatchCreate;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.xmlrpc.XmlRpcOID;

/**
 * Creates an instance: the class, the parent instance when there is one, and the attribute
 * values. The response gives the new instance's moid, which the result holds under "0".
 */
public class XmlCreateParser extends XmlAbstractGetParser {

	private XmlBatchCreate op = null;

	public XmlCreateParser(XmlBatchOp op, int opid) {
		super(op, opid);
		this.op = (XmlBatchCreate) op;
	}

	public String buildRequest() {
		StringBuilder buf = new StringBuilder();
		// Only the class is named, because the instance does not exist yet.
		buf.append("<create id=\"").append(getOpid()).append("\"><moid c=\"").append(op.getClazzId()).append("\"/>");
		XmlRpcOID parent = op.getParent();
		// Without a parent the request has no parent element.
		if (parent != null) {
			buf.append("<parent>");
			buf.append(createMoidType(parent.getClassId(), parent.getObjectId(), parent.getOidPattern(), parent.getOidNumbers()));
			buf.append("</parent>");
		}
		// The attribute map gives the new instance's initial values.
		buf.append(createAVLBlock(op.getAttributeMap(), -1));
		buf.append("</create>");
		return buf.toString();
	}
}
