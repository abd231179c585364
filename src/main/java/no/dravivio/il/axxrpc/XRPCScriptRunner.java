package no.dravivio.il.axxrpc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.protocol_1_2.XmlAbstractGetParser;
import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs AxxRPC operations for the script server on one NE, through the NE's AxxRpcAdapter.
 *
 * A script is an {@code <xrcpscript>} document of {@code <batch>} elements, each run as one batch.
 * A batch holds operations named like the XmlBatch builders, with the class id, oid, pattern and
 * numbers as attributes, and values as the protocol's value elements:
 * <pre>
 * &lt;xrcpscript&gt;
 *   &lt;batch&gt;
 *     &lt;getAttributes classId="86" oid="86:1"/&gt;
 *     &lt;setAttributes classId="177" oid="177:1"&gt;&lt;ai i="12" v="2"/&gt;&lt;as i="2" v="uplink"/&gt;&lt;/setAttributes&gt;
 *     &lt;create classId="206" parent="205:10"&gt;&lt;am i="3" c="177" v="177:4"/&gt;&lt;/create&gt;
 *     &lt;delete classId="174" oid="174:1.01005e000001" pattern="i.ba"/&gt;
 *     &lt;invoke classId="86" oid="86:2" method="setAdmin"&gt;&lt;ai i="1" v="1"/&gt;&lt;/invoke&gt;
 *   &lt;/batch&gt;
 * &lt;/xrcpscript&gt;
 * </pre>
 * Values: ai integer, as string, ab byte array in hex, ar real, am reference (c class id, v oid).
 */
public class XRPCScriptRunner {

	private String user = null;
	private String password = null;
	private AxxRpcAdapter adapter = null;

	public XRPCScriptRunner(String ip, String user, String password) {
		this.user = user;
		this.password = password;
		adapter = AxxRpcAdapter.getInstance(ip, null, user, password);
	}

	/**
	 * @return an empty batch, with the refusal as its error when the login failed
	 */
	public XmlBatch login() {
		XmlBatch rc = new XmlBatch();
		try {
			adapter.login(user, password);
		}
		catch (Exception ex) {
			rc.setError(ex);
		}
		return rc;
	}

	public void logout() {
		adapter.logout();
	}

	public boolean isLoggedIn() {
		// Logged in is read as the adapter's connection state.
		return adapter.isConnected();
	}

	public XmlBatch executeCommand(XmlBatch batch) {
		return adapter.executeBatch(batch);
	}

	/**
	 * Runs the script's batches in order.
	 *
	 * @return the executed batches
	 */
	public List<XmlBatch> runScript(InputStream script) throws Exception {
		ScriptHandler handler = new ScriptHandler();
		SAXParser parser = SAXParserPool.getParser();
		try {
			parser.parse(script, handler);
		}
		finally {
			// The parser goes back to the pool even when parsing fails.
			SAXParserPool.releaseParser(parser);
		}
		// The whole script is parsed before any batch runs, so a malformed script or an unknown
		// operation runs nothing.
		List<XmlBatch> results = new ArrayList<XmlBatch>();
		for (XmlBatch batch : handler.batches) {
			results.add(executeCommand(batch));
		}
		return results;
	}

	private static class ScriptHandler extends DefaultHandler {

		private List<XmlBatch> batches = new ArrayList<XmlBatch>();
		/**
		 * Copied into AttributesImpl because a SAX parser may reuse atts after startElement
		 * returns.
		 */
		private Attributes op = null;
		private String opName = null;
		/**
		 * Value elements go into the map of the operation that is open.
		 */
		private Map<String, Object> values = null;

		public void startElement(String uri, String localName, String name, Attributes atts) {
			if ("batch".equals(name)) {
				batches.add(new XmlBatch());
			}
			else if ("ai".equals(name)) {
				values.put(atts.getValue("i"), XmlAbstractGetParser.getIntObj(atts.getValue("v")));
			}
			else if ("as".equals(name)) {
				values.put(atts.getValue("i"), atts.getValue("v"));
			}
			else if ("ab".equals(name)) {
				values.put(atts.getValue("i"), new BAHolder(atts.getValue("v")));
			}
			else if ("ar".equals(name)) {
				values.put(atts.getValue("i"), Double.valueOf(atts.getValue("v")));
			}
			else if ("am".equals(name)) {
				values.put(atts.getValue("i"), new XmlRpcOID(atts.getValue("c"), atts.getValue("v"), null, null));
			}
			else if (!"xrcpscript".equals(name)) {
				op = new AttributesImpl(atts);
				opName = name;
				values = new HashMap<String, Object>();
			}
		}

		public void endElement(String uri, String localName, String name) {
			// Only the end tag of the open operation adds it; the end tags of batch, values and
			// the root are ignored.
			if (!name.equals(opName)) {
				return;
			}
			// The operation goes into the batch opened last.
			XmlBatch batch = batches.get(batches.size() - 1);
			String cid = op.getValue("classId");
			String oid = op.getValue("oid");
			String pattern = op.getValue("pattern");
			String numbers = op.getValue("numbers");
			if ("getAttributes".equals(name)) {
				batch.getAttributes(cid, oid, pattern, numbers);
			}
			else if ("setAttributes".equals(name)) {
				batch.setAttributes(cid, oid, pattern, numbers, values);
			}
			else if ("create".equals(name)) {
				String parent = op.getValue("parent");
				// The class id is the part of parent before the first ':', e.g. "205:10" gives
				// class "205" with oid "205:10".
				batch.create(cid, values, parent == null ? null
						: new XmlRpcOID(parent.substring(0, parent.indexOf(':')), parent, null, null));
			}
			else if ("delete".equals(name)) {
				batch.delete(cid, oid, pattern, numbers);
			}
			else if ("invoke".equals(name)) {
				batch.invoke(cid, oid, pattern, numbers, op.getValue("method"), values);
			}
			else {
				throw new IllegalArgumentException("Unknown script operation '" + name + "'");
			}
			// Cleared so a later end tag of the same name is not taken as another operation.
			opName = null;
		}
	}
}
