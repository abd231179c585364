// Stand-in for the host's XML tag mapper: the tag handlers of the elements one element may hold,
// by tag.
package no.dravivio.common.xml;

import java.util.HashMap;
import java.util.Map;

public class XmlTagMapper {

	private final Map<String, XmlTagHandler> handlers = new HashMap<String, XmlTagHandler>();

	/** Adds handler under its tag; a handler added later for the same tag replaces the earlier one. */
	public void addHandler(XmlTagHandler handler) {
		handlers.put(handler.getTag(), handler);
	}

	public void addHandlers(XmlTagHandler[] list) {
		for (XmlTagHandler handler : list) {
			addHandler(handler);
		}
	}

	/** The handler of tag, or null when there is none. */
	public XmlTagHandler getHandler(String tag) {
		return handlers.get(tag);
	}
}
