// Stand-in for the host's configuration manager: one type manager per configuration type, with the
// loader and container classes of each type read from <configDir>/configtypes.properties (lines
// "<type>.loader=<class>" and "<type>.container=<class>").
package no.dravivio.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;

public class ConfigManager {

	private static final Logger log = Logger.getLogger(ConfigManager.class);

	private final File configDir;

	private final Properties types = new Properties();

	private final Map<String, ConfigTypeManager> typeManagers = new HashMap<String, ConfigTypeManager>();

	private ConfigManager(File configDir) {
		this.configDir = configDir;
		File file = new File(configDir, "configtypes.properties");
		try (InputStream in = new FileInputStream(file)) {
			types.load(in);
		}
		catch (IOException e) {
			log.error("No configuration types read from " + file + ": " + e);
		}
	}

	/** The type manager of type, made on first use. */
	public synchronized ConfigTypeManager getTypeManager(String type) {
		ConfigTypeManager manager = typeManagers.get(type);
		if (manager == null) {
			manager = new ConfigTypeManager(type, new File(configDir, type), types.getProperty(type + ".loader"),
					types.getProperty(type + ".container"));
			typeManagers.put(type, manager);
		}
		return manager;
	}

	public ConfigContainer getContainer(String type, String id, boolean create) {
		return getTypeManager(type).getContainer(id, create);
	}

	/** Gives the process's one configuration manager. */
	public static class Default {

		private static ConfigManager instance;

		public static synchronized ConfigManager lookup() {
			if (instance == null) {
				instance = new ConfigManager(new File(ApplicationRunner.configDir()));
			}
			return instance;
		}
	}
}
