// Stand-in for the host's equipment component: one entry of the component list, a name, a type
// (e.g. "NE" for a network element type) and its properties.
package no.dravivio.mgt.deploy;

import java.util.Properties;

public class Component {

	private final String name;
	private final String type;
	private final Properties properties;

	Component(String name, String type, Properties properties) {
		this.name = name;
		this.type = type;
		this.properties = properties;
	}

	String getName() {
		return name;
	}

	String getType() {
		return type;
	}

	/** null when the component has no such property. */
	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
