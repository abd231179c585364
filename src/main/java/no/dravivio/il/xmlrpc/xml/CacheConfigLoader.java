package no.dravivio.il.xmlrpc.xml;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Loads a "cacheconfig" file of an NE type into its container, as one map under the container's
 * id: "CACHE_SIZE" -> the most entries cached, and per cached class id a map of "CCC_ENTRY_TTL"
 * -> the ms an entry is valid, plus one key per attribute id that is not cached. All values are
 * strings.
 *
 * <pre>
 * &lt;cacheconfig size="50"&gt;
 *   &lt;class id="86" ttl="60000"&gt;&lt;uncached attId="14"/&gt;&lt;/class&gt;
 * &lt;/cacheconfig&gt;
 * </pre>
 */
public class CacheConfigLoader extends XmlConfigLoader {

	private static final String CTX_CONFIG = "config";
	private static final String CTX_CLASS = "class";

	public CacheConfigLoader() {
		XmlTagMapper rootMap = new XmlTagMapper();
		XmlTagMapper classMap = new XmlTagMapper();

		XmlTagHandler rootTag = new XmlTagHandler("cacheconfig", rootMap) {
			@Override
			public void startElement(Attributes atts, XmlContext ctx) {
				Map<String, Object> config = new HashMap<String, Object>();
				// No default is put when size is missing.
				if (atts.getValue("size") != null) {
					config.put("CACHE_SIZE", atts.getValue("size"));
				}
				ctx.set(CTX_CONFIG, config);
			}

			@Override
			public void endElement(XmlContext ctx) {
				ConfigContainerImpl container = (ConfigContainerImpl) getCurrentContainer();
				// Added at the end of the root element, so all classes read inside it are
				// included.
				container.add(container.getId(), ctx.get(CTX_CONFIG));
			}
		};
		XmlTagHandler classTag = new XmlTagHandler("class", classMap) {
			@Override
			@SuppressWarnings("unchecked")
			public void startElement(Attributes atts, XmlContext ctx) {
				Map<String, String> cls = new HashMap<String, String>();
				// Stored as given, null when ttl is missing.
				cls.put("CCC_ENTRY_TTL", atts.getValue("ttl"));
				ctx.set(CTX_CLASS, cls);
				((Map<String, Object>) ctx.get(CTX_CONFIG)).put(atts.getValue("id"), cls);
			}
		};
		// The value is empty; only the presence of the attribute id key matters.
		XmlTagHandler uncachedTag = new XmlTagHandler("uncached") {
			@Override
			@SuppressWarnings("unchecked")
			public void startElement(Attributes atts, XmlContext ctx) {
				((Map<String, String>) ctx.get(CTX_CLASS)).put(atts.getValue("attId"), "");
			}
		};
		// class is only read under cacheconfig, and uncached only under class, where CTX_CLASS
		// holds the current class map.
		rootMap.addHandler(classTag);
		classMap.addHandler(uncachedTag);
		initParser(rootTag);
	}
}
