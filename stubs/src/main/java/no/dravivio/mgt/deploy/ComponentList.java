// Stand-in for the host's equipment component list type. Called members only.
package no.dravivio.mgt.deploy;

import java.util.Set;

public interface ComponentList {

	/** The names of the components of a type, e.g. "NE" for the network element types. */
	Set<String> getComponentNames(String type);

	/** null when there is no such component. */
	Component getComponent(String name);
}
