// Stand-in for the host's base of services: a service is ready once its host has started it; the
// stand-in host starts its services before it hands them out.
package no.dravivio.common.as;

public class BaseService {

	public boolean isReady() {
		return true;
	}
}
