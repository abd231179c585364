/*
 * Sends a login with the user and password and reads the role, error and warning from the response
 * into one map. The op's result is set to that map. An err or warn also sets the op's error or
 * warning flag.
 */
package no.dravivio.il.axxrpc.protocol_1_2;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.axxrpc.batch.XmlBatchLogin;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;

/**
 * Opens a session. The result map holds the user's role under "ROLE", an error under "ERROR" and
 * a warning under "WARNING".
 */
public class XmlLoginParser extends AxxXmlParser {

	private XmlBatchOp op = null;
	private Map<String, Object> result = new HashMap<String, Object>();

	public XmlLoginParser(XmlBatchOp op, int opid) {
		super(opid);
		this.op = op;
	}

	public String buildRequest() {
		XmlBatchLogin login = (XmlBatchLogin) op;
		// Escaped because both go into XML attribute values, where a quote or ampersand would
		// break the element.
		return "<login u=\"" + StringEscapeUtils.escapeXml(login.getUser()) + "\" p=\""
				+ StringEscapeUtils.escapeXml(login.getPassword()) + "\" id=\"" + getOpid() + "\"/>";
	}

	public void startElement(String name, Attributes atts) {
		if ("role".equals(name)) {
			result.put("ROLE", atts.getValue("v"));
		}
		else if ("err".equals(name)) {
			result.put("ERROR", createException(atts));
			op.setHasError(true);
		}
		else if ("warn".equals(name)) {
			result.put("WARNING", createException(atts));
			op.setHasWarning(true);
		}
	}

	public void endElement(String name) {
		// Runs on every closing element and always sets the same map, so the op has a result even
		// when no role was sent.
		op.setResult(result);
	}
}
