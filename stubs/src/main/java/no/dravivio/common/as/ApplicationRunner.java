// Stand-in for the host's application runner: gives the current profile, the host's settings,
// read once from config/profile.properties (the folder is the working directory's "config", or
// the system property config.dir).
package no.dravivio.common.as;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApplicationRunner {

	private static Profile current;

	public static synchronized Profile getCurrentProfile() {
		if (current == null) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(configDir() + "/profile.properties")) {
				props.load(in);
			}
			catch (IOException e) {
				System.err.println("No profile read: " + e);
			}
			current = new Profile("profile", props);
		}
		return current;
	}

	public static String configDir() {
		return System.getProperty("config.dir", "config");
	}

	public static class Profile {

		private final String name;
		private final Properties props;

		Profile(String name, Properties props) {
			this.name = name;
			this.props = props;
		}

		public String getName() {
			return name;
		}

		public String getProperty(String key) {
			return props.getProperty(key);
		}

		public String getProperty(String key, String defaultValue) {
			return props.getProperty(key, defaultValue);
		}

		public Properties getProperties() {
			return props;
		}
	}
}
