// Stand-in for the host's network element resource type: a managed resource reached at an IP
// address and its aliases.
package no.dravivio.mgt;

import java.util.Set;

public interface NetworkElementResource extends ManagedResource {

	String getMainIp();

	Set<String> getIpAliases();
}
