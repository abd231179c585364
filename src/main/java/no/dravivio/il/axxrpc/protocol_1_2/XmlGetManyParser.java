/*
 * Builds a getm request from a XmlBatchGetMany, then is fed the response's elements. While a moid
 * is open, its elements go to a MoidParser. Each finished moid adds an XmlRpcOID to the list, and
 * that list becomes the op's result when the op element closes. An ai seen outside a moid sets the
 * op's has-more flag, and an err stores its exception as the result.
 */
package no.dravivio.il.axxrpc.protocol_1_2;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.xml.sax.Attributes;

/**
 * Lists instances of a class. The response holds one moid per instance, then the has-more flag as
 * an ai outside any moid; the result is the list of XmlRpcOIDs, or the AxxRpcException of an err.
 */
public class XmlGetManyParser extends AxxXmlParser {

	private XmlBatchGetMany op = null;
	/**
	 * Non-null only between a moid's start and end; it decides which parser an element goes to.
	 */
	private MoidParser moidParser = null;
	private List<XmlRpcOID> list = new ArrayList<XmlRpcOID>();

	public XmlGetManyParser(XmlBatchOp op, int opid) {
		super(opid);
		this.op = (XmlBatchGetMany) op;
	}

	public String buildRequest() {
		StringBuilder buf = new StringBuilder();
		buf.append("<getm id=\"").append(getOpid()).append("\">");
		// Without a start object id only the class is sent; otherwise a full moid is built from
		// the start id and the index pattern and numbers.
		if (op.getObjIdStart() == null) {
			buf.append("<moid c=\"").append(op.getClazzId()).append("\"/>");
		}
		else {
			buf.append(createMoidType(op.getClazzId(), op.getObjIdStart(), op.getIndexPattern(), op.getIndexNumbers()));
		}
		buf.append(createFilterBlock(op.getClazzId(), op.getIndexFilter(), op.getIndexPattern(), op.getIndexNumbers()));
		buf.append("</getm>");
		return buf.toString();
	}

	public void startElement(String name, Attributes atts) {
		// Opening the MoidParser before the check below sends the moid element itself, and every
		// element inside it, to that parser.
		if ("moid".equals(name)) {
			moidParser = new MoidParser();
		}
		if (moidParser != null) {
			moidParser.startElement(name, atts);
		}
		else if ("ai".equals(name)) {
			op.setHasMoreFlag(atts.getValue("v"));
		}
		else if ("err".equals(name)) {
			AxxRpcException ex = createException(atts);
			op.setHasError(true);
			op.setResult(ex);
		}
	}

	public void endElement(String name) {
		if (moidParser != null && "moid".equals(name)) {
			// Appended in response order; clearing the parser sends later elements back to this
			// parser.
			list.add((XmlRpcOID) moidParser.endElement(name));
			moidParser = null;
		}
		else if ("op".equals(name) && !op.hasError()) {
			op.setResult(list);
		}
	}
}
