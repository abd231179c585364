package no.dravivio.il.xmlrpc.strategy;

/**
 * Entry of the trap history and trap sync strategies: the bean class of the NE root the mapped
 * notifications belong to, and the log class to read (null: all logs).
 */
public class TrapMappingEntry extends XmlRpcMappingEntry {

	private final String rootClazz;
	private final String logClazz;

	/**
	 * Both class names are final and set once.
	 */
	public TrapMappingEntry(String rootClazz, String logClazz, String attribute, XmlRpcMappingStrategy strategy) {
		super(attribute, strategy);
		this.rootClazz = rootClazz;
		// Null reads all logs.
		this.logClazz = logClazz;
	}

	public String getRootClazz() {
		return rootClazz;
	}

	public String getLogClazz() {
		return logClazz;
	}
}
