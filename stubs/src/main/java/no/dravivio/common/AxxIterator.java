// Stand-in for the host's block iterator type, called members only.
package no.dravivio.common;

public interface AxxIterator {

	boolean hasNext();

	/** The next elements, at most n of them; an empty array when there are none. */
	Object[] next_n(int n);

	void close();
}
