// Stand-in for the host's cache filter: names one set of entries of a cache (the answer of one
// query) and says whether the set the cache holds for it is complete.
package no.dravivio.common.cache;

public abstract class AxxCacheFilter {

	/** compareTo: the filters name the same set. */
	public static final int EQUAL = 0;

	/** compareTo: the other filter's set holds this one's. */
	public static final int CONTAINED = 1;

	/** compareTo: this filter's set holds the other's. */
	public static final int CONTAINS = 2;

	/** compareTo: neither set holds the other. */
	public static final int UNRELATED = -1;

	private boolean complete;

	protected AxxCacheFilter(boolean complete) {
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setCompleteness(boolean complete) {
		this.complete = complete;
	}

	/** EQUAL, CONTAINED, CONTAINS or UNRELATED. */
	public abstract int compareTo(AxxCacheFilter other);
}
