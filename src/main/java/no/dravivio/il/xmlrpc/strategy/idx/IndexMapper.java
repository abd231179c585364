package no.dravivio.il.xmlrpc.strategy.idx;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;

/**
 * One part of an oidFormat template: appends its part of a new index, made from the parts of an
 * existing index.
 */
public interface IndexMapper {

	/**
	 * Appends without a separator; input holds only the numeric parts of the old index.
	 */
	public void map(int[] input, StringBuffer output, XmlRpcAdapter adapter);
}
