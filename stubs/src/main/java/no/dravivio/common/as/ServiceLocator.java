// Stand-in for the host's service registry: services by name, registered by the host's start.
package no.dravivio.common.as;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLocator {

	private static final ServiceLocator INSTANCE = new ServiceLocator();

	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	public static ServiceLocator getInstance() {
		return INSTANCE;
	}

	public void register(String name, Object service) {
		services.put(name, service);
	}

	/** With required set, a missing service is an error. */
	public Object lookup(String name, boolean required) {
		Object service = services.get(name);
		if (service == null && required) {
			throw new IllegalStateException("No service " + name);
		}
		return service;
	}
}
