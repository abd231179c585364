// Stand-in for the host's configuration type manager: the containers of one configuration type,
// each loaded once from <configDir>/<type>/<id>.xml by the type's loader and then kept.
package no.dravivio.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;

public class ConfigTypeManager {

	private static final Logger log = Logger.getLogger(ConfigTypeManager.class);

	private final String type;

	private final File dir;

	private final String loaderClass;

	private final String containerClass;

	private final Map<String, ConfigContainer> containers = new HashMap<String, ConfigContainer>();

	ConfigTypeManager(String type, File dir, String loaderClass, String containerClass) {
		this.type = type;
		this.dir = dir;
		this.loaderClass = loaderClass;
		this.containerClass = containerClass;
	}

	/**
	 * The container id of this type: loaded from its file on the first call and kept. Without a
	 * file, create gives an empty container (kept as well) and no create gives null.
	 */
	public synchronized ConfigContainer getContainer(String id, boolean create) {
		ConfigContainer container = containers.get(id);
		if (container != null) {
			return container;
		}
		File file = new File(dir, id + ".xml");
		boolean load = file.isFile();
		if (load && loaderClass == null) {
			log.error("No loader registered for configuration type '" + type + "'; " + file + " not read");
			load = false;
		}
		if (!load && !create) {
			return null;
		}
		ConfigContainerImpl impl = newInstance(containerClass == null ? ConfigContainerImpl.class.getName() : containerClass,
				ConfigContainerImpl.class);
		impl.setId(id);
		if (load) {
			XmlConfigLoader loader = newInstance(loaderClass, XmlConfigLoader.class);
			log.debug("Loading " + file + " with " + loaderClass);
			try (InputStream in = new FileInputStream(file)) {
				loader.load(in, impl);
			}
			catch (IOException e) {
				log.error("Could not read " + file, e);
			}
			EntityResolver resolver = impl.getEntityResolver();
			if (resolver != null) {
				try {
					resolver.resolve(impl);
				}
				catch (RuntimeException e) {
					log.error("Resolving " + file + " failed", e);
				}
			}
		}
		containers.put(id, impl);
		return impl;
	}

	private <T> T newInstance(String className, Class<T> base) {
		try {
			return base.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		}
		catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Configuration type '" + type + "': cannot make a " + base.getSimpleName()
					+ " of class " + className, e);
		}
	}
}
