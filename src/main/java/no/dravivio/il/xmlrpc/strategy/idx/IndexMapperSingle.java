/*
 * Appends the one index at the configured position; a position past the array's end throws.
 */
package no.dravivio.il.xmlrpc.strategy.idx;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;

public class IndexMapperSingle implements IndexMapper
{
	private int single;

	public IndexMapperSingle(int idx)
	{
		single = idx;
	}

	public void map(int[] input, StringBuffer output, XmlRpcAdapter adapter)
	{
		output.append(input[single]);
	}

}
