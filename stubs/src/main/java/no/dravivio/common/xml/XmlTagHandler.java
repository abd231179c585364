// Stand-in for the host's XML tag handler: what to do on the start and end tags of one element,
// and the handlers of the elements it may hold.
package no.dravivio.common.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class XmlTagHandler {

	private final String tag;

	private final XmlTagMapper children;

	public XmlTagHandler(String tag) {
		this(tag, null);
	}

	public XmlTagHandler(String tag, XmlTagMapper children) {
		this.tag = tag;
		this.children = children;
	}

	public String getTag() {
		return tag;
	}

	/** The handlers of the elements this one may hold, or null when it holds none. */
	public XmlTagMapper getChildren() {
		return children;
	}

	public void startElement(Attributes atts, XmlContext ctx) {
	}

	public void endElement(XmlContext ctx) {
	}

	/** Puts every attribute (name to value) into target, a new table when target is null, and returns it. */
	protected static Hashtable<String, String> copyAtts(Attributes atts, Hashtable<String, String> target) {
		if (target == null) {
			target = new Hashtable<String, String>();
		}
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.getQName(i);
			if (name == null || name.isEmpty()) {
				name = atts.getLocalName(i);
			}
			target.put(name, atts.getValue(i));
		}
		return target;
	}
}
