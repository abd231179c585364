// Stand-in for the host's cached iterator: the elements of a set of cache entries, with the cache
// and filter they came from; without them it holds no elements and the caller asks the resource.
package no.dravivio.common.cache;

import no.dravivio.common.AxxIterator;

public abstract class CachedIterator implements AxxIterator {

	protected final AxxCache cache;

	protected final AxxCacheFilter filter;

	private final AxxIterator iter;

	public CachedIterator(AxxCache cache, AxxCacheFilter filter, AxxIterator iter) {
		this.cache = cache;
		this.filter = filter;
		this.iter = iter;
	}

	/** True when the elements are the complete answer, so the resource need not be asked. */
	public abstract boolean isComplete();

	public boolean hasNext() {
		return iter != null && iter.hasNext();
	}

	public Object[] next_n(int n) {
		return iter == null ? new Object[0] : iter.next_n(n);
	}

	public void close() {
		if (iter != null) {
			iter.close();
		}
	}
}
