/*
 * Appends the indexes from start up to, but not including, end, joined by dots.
 */
package no.dravivio.il.xmlrpc.strategy.idx;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;

public class IndexMapperRange implements IndexMapper
{
	private char dot = '.';
	private int start;
	private int end;

	public IndexMapperRange(int s, int e)
	{
		start = s;
		end = e;
	}

	public void map(int[] input, StringBuffer output, XmlRpcAdapter adapter)
	{
		// start 1 and end 3 on {7,8,9} append "8.9"; a start not below end appends nothing.
		for (int i = start; i < end; i++)
		{
			output.append(input[i]);
			if (i < end-1) output.append(dot);
		}
	}

}
