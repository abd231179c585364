// Stand-in for the host's MOID helpers, called members only.
package no.dravivio.mgt;

import java.util.Arrays;

public class MOIDUtil {

	/** The index of the MOID's object: the part of its object id after the last ':', or null. */
	public static String getIndexPart(MOID moid) {
		if (moid.getObjectId() == null) {
			return null;
		}
		String id = moid.getObjectId().getId();
		int colon = id.lastIndexOf(':');
		return colon == -1 ? null : id.substring(colon + 1);
	}

	/**
	 * count parts of the MOID's index from part from (the first is 1), joined by '.': for the index
	 * "3.2.7", from 1 and count 2 give "3.2". IllegalArgumentException when it has too few parts.
	 */
	public static String getIndexPart(MOID moid, int from, int count) {
		String index = getIndexPart(moid);
		String[] parts = index == null ? new String[0] : index.split("\\.");
		if (from < 1 || count < 1 || from - 1 + count > parts.length) {
			throw new IllegalArgumentException("No index parts " + from + ".." + (from + count - 1) + " in " + moid);
		}
		return String.join(".", Arrays.copyOfRange(parts, from - 1, from - 1 + count));
	}
}
