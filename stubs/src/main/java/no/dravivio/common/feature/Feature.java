// Stand-in for the host's optional feature of a managed resource, switched on or off.
package no.dravivio.common.feature;

public class Feature {

	private final boolean enabled;

	public Feature(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
