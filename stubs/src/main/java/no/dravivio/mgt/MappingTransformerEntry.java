// Stand-in for the host's mapping transformer entry: one configured use of a transformer.
package no.dravivio.mgt;

public interface MappingTransformerEntry {

	MappingTransformer getTransformer();
}
