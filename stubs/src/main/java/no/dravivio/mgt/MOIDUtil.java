// Stand-in for the host's MOID helpers, called members only.
package no.dravivio.mgt;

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
}
