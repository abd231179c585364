package no.dravivio.il.axxrpc;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.XmlRpcOID;

/**
 * Iterates the instances of a class over all pages: when a page is done and the NE has more, the
 * next page is fetched from after the last instance given out.
 */
public class GetMIterator implements AxxIterator {

	private String clazzId = null;
	private String filter = null;
	private String pattern = null;
	private String numbers = null;
	private XmlRpcAdapter adapter = null;
	private AxxIterator iter = null;
	private boolean hasMore = false;
	private XmlRpcOID last = null;

	public GetMIterator(String clazzId, String filter, String pattern, String numbers, XmlRpcAdapter adapter,
			AxxIterator iter) {
		this.clazzId = clazzId;
		this.filter = filter;
		this.pattern = pattern;
		this.numbers = numbers;
		this.adapter = adapter;
		this.iter = iter;
		hasMore = iter instanceof GetInstancesIterator && ((GetInstancesIterator) iter).hasMore();
	}

	public boolean hasNext() {
		// Nothing more is fetched before an instance was given out, since the next page starts
		// after last.
		if (!iter.hasNext() && hasMore && last != null) {
			hasMore = false;
			iter = adapter.getInstances(clazzId, last.getObjectId(), filter, pattern, numbers);
		}
		return iter.hasNext();
	}

	public Object[] next_n(int n) {
		Object[] next = iter.next_n(n);
		if (next.length > 0) {
			// Kept so the next page starts after the last instance given out.
			last = (XmlRpcOID) next[next.length - 1];
		}
		return next;
	}

	public void close() {
		iter.close();
	}
}
