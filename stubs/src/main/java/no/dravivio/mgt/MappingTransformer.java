// Stand-in for the host's mapping transformer type: changes the attributes written for a bean
// class, as one entry of the mapping configures it.
package no.dravivio.mgt;

import java.util.Map;

public interface MappingTransformer {

	MappingTransformerEntry createEntry(String attribute, Map fields);

	AttributeList transform(MappingTransformerEntry entry, AttributeList attributes);
}
