// Stand-in for the host's configuration container: the entries of one configuration (one file of
// one configuration type), looked up by key.
package no.dravivio.common.config;

public interface ConfigContainer {

	/** The entry stored under key, or null when there is none. */
	Object get(Object key);

	/** The id of the container: the name of the file it was loaded from, without ".xml". */
	String getId();
}
