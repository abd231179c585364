// Stand-in for the host's loader manager of a resource: in the host it loads the resource's
// objects on demand; the stand-in host takes objects in when they are asked for (ContainerDB), so
// this one only belongs to its resource.
package no.dravivio.mgt.query;

import no.dravivio.mgt.ManagedResource;

public class LoaderManager {

	private final ManagedResource resource;

	public LoaderManager(ManagedResource resource) {
		this.resource = resource;
	}
}
