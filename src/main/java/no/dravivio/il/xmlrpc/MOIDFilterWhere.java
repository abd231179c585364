package no.dravivio.il.xmlrpc;

import java.util.StringTokenizer;

import no.dravivio.common.expr.IWhere;

/**
 * Turns a dot-separated index filter into an expression that compares MOIDIdxN with the Nth
 * segment. Segments of "*" are skipped but still advance N.
 */
public class MOIDFilterWhere implements IWhere
{
	private String idxFilter = null;
	
	private String stmnt = null;

	public MOIDFilterWhere(String idxFilter)
	{
		this.idxFilter = idxFilter;
	}

	/**
	 * @return the idxFilter
	 */
	public String getIndexFilter()
	{
		return idxFilter;
	}
	

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("MOIDFilter[");
		sb.append(idxFilter == null ? "*" : idxFilter);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Built once and then cached. For "3.*.7" the result is "MOIDIdx1=3 AND MOIDIdx3=7", and for
	 * "*" it is an empty string. A null filter makes StringTokenizer throw, even though toString
	 * accepts null; a segment other than "*" and an index (digits, or hex for a byte array) throws.
	 */
	public String getStatement()
	{
		if (stmnt == null)
		{
			StringBuffer buff = new StringBuffer();
			int idxcnt = 1;
			StringTokenizer tokenizer = new StringTokenizer(idxFilter, ".");

			while (tokenizer.hasMoreTokens())
			{
				String nextF = tokenizer.nextToken();
				if (!("*".equals(nextF)))
				{
					if (!nextF.matches("\\p{XDigit}+"))
					{
						throw new IllegalArgumentException("Index filter segment is no index: " + nextF);
					}
					if (buff.length() > 0)
					{
						buff.append(" AND ");
					}
					buff.append("MOIDIdx").append(idxcnt).append("=").append(nextF);
				}
				idxcnt++;
			}
			stmnt = buff.toString();
		}
		return stmnt;
	}
}
