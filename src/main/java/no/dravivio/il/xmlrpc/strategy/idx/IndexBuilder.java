package no.dravivio.il.xmlrpc.strategy.idx;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;

/**
 * Reads oidFormat templates and builds indexes with them. A template is a list of parts joined by
 * '.', each giving one part of the new index from the parts of the old one (counted from 0):
 * <ul>
 * <li>{n}: old part n</li>
 * <li>{n-m}: old parts n to m</li>
 * <li>{cid.aid}: attribute aid of NE class cid at the old index</li>
 * <li>anything else: that text</li>
 * </ul>
 * For example "{1}.7.{0}" turns index 3.5 into 5.7.3.
 */
public class IndexBuilder {

	private static final Logger log = Logger.getLogger();

	/**
	 * @return the mappers of the template, or null when one of its parts is not understood
	 */
	public static IndexMapper[] getMappers(String format) {
		List<IndexMapper> mappers = new ArrayList<IndexMapper>();
		int start = 0;
		// With <=, the text after the last '.' is read as a part, and a trailing '.' gives an
		// empty constant part.
		while (start <= format.length()) {
			// A '{' with no '}' makes end 0, so the part runs to the end of the template.
			int end = format.startsWith("{", start) ? format.indexOf('}', start) + 1 : format.indexOf('.', start);
			if (end <= 0) {
				end = format.length();
			}
			String part = format.substring(start, end);
			try {
				if (!part.startsWith("{")) {
					mappers.add(new IndexMapperConstant(part));
				}
				else if (part.indexOf('.') != -1) {
					mappers.add(new IndexMapperAttribute(part.substring(1, part.length() - 1)));
				}
				else if (part.indexOf('-') != -1) {
					int dash = part.indexOf('-');
					// The template's upper bound is inclusive; it is passed as m + 1, e.g. "{1-3}"
					// gives 1 and 4.
					mappers.add(new IndexMapperRange(Integer.parseInt(part.substring(1, dash)),
							Integer.parseInt(part.substring(dash + 1, part.length() - 1)) + 1));
				}
				else {
					mappers.add(new IndexMapperSingle(Integer.parseInt(part.substring(1, part.length() - 1))));
				}
			}
			catch (NumberFormatException e) {
				// One bad part rejects the whole template; no partial mappers are returned.
				log.error("Bad part '" + part + "' in oidFormat '" + format + "'");
				return null;
			}
			// Skips the '.' after the part.
			start = end + 1;
		}
		return mappers.toArray(new IndexMapper[mappers.size()]);
	}

	/**
	 * Builds the new index from the numeric parts of the oid's index (the text after its last
	 * ':'). An oid with a ':' keeps what stands before it, e.g. "Port.177:3" with "{0}.1" gives
	 * "Port.177:3.1"; without one only the new index is returned.
	 */
	public static String buildIndex(String oid, IndexMapper[] mappers, XmlRpcAdapter adapter) {
		// Without ':' colon is -1, so the whole oid is the index and the prefix is empty.
		int colon = oid.lastIndexOf(':');
		List<Integer> parts = new ArrayList<Integer>();
		for (String part : oid.substring(colon + 1).split("\\.")) {
			try {
				// Non-numeric parts are dropped and the rest move up, so "3.x.5" gives input 3, 5.
				parts.add(Integer.valueOf(part));
			}
			catch (NumberFormatException e) {
				// not a part of the index
			}
		}
		int[] input = new int[parts.size()];
		for (int i = 0; i < input.length; i++) {
			input[i] = parts.get(i);
		}
		StringBuffer index = new StringBuffer(oid.substring(0, colon + 1));
		for (int i = 0; i < mappers.length; i++) {
			// Parts are joined by '.'; mappers append without a separator.
			if (i > 0) {
				index.append('.');
			}
			mappers[i].map(input, index, adapter);
		}
		return index.toString();
	}
}
