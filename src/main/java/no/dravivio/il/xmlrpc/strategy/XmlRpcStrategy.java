package no.dravivio.il.xmlrpc.strategy;

/**
 * A strategy of the mapping file (a strategydef): an attribute strategy (type 1) or an operation
 * strategy (type 2).
 */
public interface XmlRpcStrategy {

	/**
	 * Only 1 and 2 are meant.
	 */
	public int getStrategyType();
}
