// Stand-in for the host's XML configuration loader: a SAX parse of one configuration file into a
// container, each element handed to the tag handler its enclosing element's handler maps it to.
package no.dravivio.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.dravivio.common.Logger;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlConfigLoader {

	protected Logger log;

	protected Logger cat;

	/** The position in the document being parsed, for handlers' messages. */
	protected Locator locator;

	private XmlTagHandler root;

	private ConfigContainer currentContainer;

	public XmlConfigLoader() {
		log = Logger.getLogger(getClass());
		cat = log;
	}

	/** Sets the handler of the document's root element. */
	protected void initParser(XmlTagHandler root) {
		this.root = root;
	}

	/** The container being loaded, or null outside load. */
	protected ConfigContainer getCurrentContainer() {
		return currentContainer;
	}

	/** Parses in into container; a parse error is logged with its position and ends the load. */
	public void load(InputStream in, ConfigContainer container) {
		currentContainer = container;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, new Dispatcher(new XmlContext()));
		}
		catch (SAXParseException e) {
			log.error("Parse error in configuration '" + container.getId() + "' at line " + e.getLineNumber() + ", column "
					+ e.getColumnNumber() + ": " + e.getMessage());
		}
		catch (SAXException | IOException | ParserConfigurationException e) {
			log.error("Could not parse configuration '" + container.getId() + "'" + position(), e);
		}
		finally {
			currentContainer = null;
			locator = null;
		}
	}

	private String position() {
		return locator == null ? "" : " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber();
	}

	/** Hands each element to its handler; an element without one is skipped with its subtree. */
	private class Dispatcher extends DefaultHandler {

		private final XmlContext context;

		/** The handlers of the open elements, innermost first. */
		private final Deque<XmlTagHandler> open = new ArrayDeque<XmlTagHandler>();

		/** The depth inside a skipped element, 0 when not skipping. */
		private int skipped;

		Dispatcher(XmlContext context) {
			this.context = context;
		}

		@Override
		public void setDocumentLocator(Locator l) {
			locator = l;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			if (skipped > 0) {
				skipped++;
				return;
			}
			String tag = qName == null || qName.isEmpty() ? localName : qName;
			XmlTagHandler handler = null;
			if (open.isEmpty()) {
				if (root != null && root.getTag().equals(tag)) {
					handler = root;
				}
				else {
					log.error("Root element <" + tag + "> of configuration '" + currentContainer.getId() + "' is not <"
							+ (root == null ? null : root.getTag()) + ">; document skipped");
				}
			}
			else {
				XmlTagMapper children = open.peek().getChildren();
				handler = children == null ? null : children.getHandler(tag);
				if (handler == null && log.isDebugEnabled()) {
					log.debug("No handler for <" + tag + "> inside <" + open.peek().getTag() + ">" + position() + "; skipped");
				}
			}
			if (handler == null) {
				skipped = 1;
				return;
			}
			open.push(handler);
			try {
				handler.startElement(atts, context);
			}
			catch (RuntimeException e) {
				log.error("Handler of <" + tag + "> failed" + position(), e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (skipped > 0) {
				skipped--;
				return;
			}
			XmlTagHandler handler = open.pop();
			try {
				handler.endElement(context);
			}
			catch (RuntimeException e) {
				log.error("Handler of </" + handler.getTag() + "> failed" + position(), e);
			}
		}
	}
}
