// Stand-in for the host's base of services: a service is ready once its host has started it.
package no.dravivio.common.as;

public class BaseService {

	private volatile boolean ready = true;

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
