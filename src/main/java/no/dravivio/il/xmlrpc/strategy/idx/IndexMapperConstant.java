/*
 * Appends a fixed string to the output, ignoring the index array and the adapter entirely.
 */
package no.dravivio.il.xmlrpc.strategy.idx;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;

public class IndexMapperConstant implements IndexMapper
{
	private String constant;

	public IndexMapperConstant(String c)
	{
		constant = c;
	}

	public void map(int[] input, StringBuffer output, XmlRpcAdapter adapter)
	{
		output.append(constant);
	}

}
