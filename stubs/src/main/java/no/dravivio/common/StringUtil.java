// Stand-in for the host's string helpers, called members only.
package no.dravivio.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

	/** The parts of s between any of the delimiter characters, empty parts dropped: split("A, B", ", ") is [A, B]. */
	public static String[] split(String s, String delimiters) {
		List<String> parts = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(s, delimiters);
		while (tokens.hasMoreTokens()) {
			parts.add(tokens.nextToken());
		}
		return parts.toArray(new String[parts.size()]);
	}

	/** The position of the n-th (1-based) occurrence of c in s, or -1 when there is none. */
	public static int indexOf(String s, char c, int n) {
		int pos = -1;
		for (int i = 0; i < n; i++) {
			pos = s.indexOf(c, pos + 1);
			if (pos == -1) {
				return -1;
			}
		}
		return pos;
	}
}
