// Stand-in for the host's configuration entity resolver: completes the entries of a container that
// refer to other entries, once the whole file has been loaded.
package no.dravivio.common.config;

public interface EntityResolver {

	void resolve(ConfigContainer container);
}
