package no.dravivio.il.axxrpc.protocol_1_2;

import java.util.HashMap;

import no.dravivio.il.axxrpc.batch.XmlBatchInvoke;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;

/**
 * Calls a method of one instance. The response's attribute value list holds the method's return
 * values, the returned object under "0".
 */
public class XmlInvokeParser extends XmlAbstractGetParser {

	private XmlBatchInvoke op = null;

	public XmlInvokeParser(XmlBatchOp op, int opid) {
		super(op, opid);
		this.op = (XmlBatchInvoke) op;
	}

	public String buildRequest() {
		// A null parameter map becomes an empty one, so the invoke always carries an attribute
		// value list.
		return "<invoke id=\"" + getOpid() + "\" m=\"" + op.getMethod() + "\">"
				+ createMoidType(op.getClazzId(), op.getOid(), op.getOidPattern(), op.getOidNumbers())
				+ createAVLBlock(op.getParamMap() == null ? new HashMap<String, Object>() : op.getParamMap(), -1)
				+ "</invoke>";
	}
}
