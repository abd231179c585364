// Stand-in for the host's equipment component list: read once from <configDir>/components.properties
// (the folder of ApplicationRunner.configDir()), whose lines are "<component>.<property>=value";
// the property "Type" gives the component's type.
package no.dravivio.mgt.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;

public class ComponentListImpl implements ComponentList {

	private static final Logger log = Logger.getLogger(ComponentListImpl.class);

	/** The property that gives a component's type. */
	private static final String TYPE = "Type";

	private static ComponentListImpl instance;

	private final Map<String, Component> components = new TreeMap<String, Component>();

	public static synchronized ComponentListImpl getInstance() {
		if (instance == null) {
			instance = new ComponentListImpl(new File(ApplicationRunner.configDir(), "components.properties"));
		}
		return instance;
	}

	/** A key without a dot, or with nothing before or after it, is skipped. */
	ComponentListImpl(File file) {
		Properties all = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			all.load(in);
		}
		catch (IOException e) {
			log.error("No equipment component list read from " + file + ": " + e);
		}
		Map<String, Properties> byName = new TreeMap<String, Properties>();
		for (String key : all.stringPropertyNames()) {
			int dot = key.indexOf('.');
			if (dot <= 0 || dot == key.length() - 1) {
				log.warn("Skipping '" + key + "' in " + file + ": not <component>.<property>");
				continue;
			}
			Properties props = byName.get(key.substring(0, dot));
			if (props == null) {
				props = new Properties();
				byName.put(key.substring(0, dot), props);
			}
			props.setProperty(key.substring(dot + 1), all.getProperty(key));
		}
		for (Map.Entry<String, Properties> e : byName.entrySet()) {
			components.put(e.getKey(), new Component(e.getKey(), e.getValue().getProperty(TYPE), e.getValue()));
		}
	}

	/** In name order. */
	public Set<String> getComponentNames(String type) {
		Set<String> names = new TreeSet<String>();
		for (Component c : components.values()) {
			if (type.equals(c.getType())) {
				names.add(c.getName());
			}
		}
		return names;
	}

	public Component getComponent(String name) {
		return name == null ? null : components.get(name);
	}

	/** null when there is no such component or it has no such property. */
	public String getProperty(String component, String property) {
		Component c = getComponent(component);
		return c == null ? null : c.getProperty(property);
	}
}
