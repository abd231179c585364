// Stand-in for the host's description of a bean: its class and the attributes it describes.
package no.dravivio.mgt;

import java.util.LinkedHashMap;
import java.util.Map;

public class MBeanInfo {

	private final String className;
	private final Map<String, MBeanAttributeInfo> attributes = new LinkedHashMap<String, MBeanAttributeInfo>();

	public MBeanInfo(String className, MBeanAttributeInfo[] attributes) {
		this.className = className;
		for (MBeanAttributeInfo a : attributes) {
			this.attributes.put(a.getName(), a);
		}
	}

	public String getClassName() {
		return className;
	}

	/** null when the bean has no such attribute. */
	public MBeanAttributeInfo getAttribute(String name) {
		return attributes.get(name);
	}
}
