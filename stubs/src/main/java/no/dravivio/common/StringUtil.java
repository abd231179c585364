// Stand-in for the host's string helpers, called members only.
package no.dravivio.common;

public class StringUtil {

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
