package no.dravivio.il.axxrpc;

import java.util.List;

import no.dravivio.common.AxxIterator;

/**
 * Iterates one page of instances (or rows) as the NE sent it; hasMore tells whether the NE has a
 * further page.
 */
public class GetInstancesIterator implements AxxIterator {

	private List list = null;
	private int pos = 0;
	private boolean hasMore = false;

	public GetInstancesIterator(List list, boolean hasMore) {
		this.list = list;
		this.hasMore = hasMore;
	}

	public boolean hasNext() {
		return pos < list.size();
	}

	/**
	 * Gives at most n items and fewer at the end, e.g. with 5 left and n 10 it gives 5 and hasNext
	 * turns false.
	 */
	public Object[] next_n(int n) {
		int end = Math.min(list.size(), pos + n);
		Object[] next = list.subList(pos, end).toArray();
		pos = end;
		return next;
	}

	public void close() {
	}

	/**
	 * Only the NE's flag; fetching that page is left to the caller.
	 */
	public boolean hasMore() {
		return hasMore;
	}
}
