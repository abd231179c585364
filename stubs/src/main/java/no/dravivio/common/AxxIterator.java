// Stand-in for the host's block iterator type, called members only.
package no.dravivio.common;

public interface AxxIterator {

	boolean hasNext();

	/** The next elements, at most n of them; an empty array when there are none. */
	Object[] next_n(int n);

	void close();

	/** How many elements are left, or -1 when that is not known. */
	default int size() {
		return -1;
	}

	/** How many elements a caller best asks next_n for at a time. */
	default int getPreferredBatchSize() {
		return 50;
	}
}
