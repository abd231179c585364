// Stand-in for the host's iterator wrapper: hands on another iterator's elements through a
// transformer. Called members only.
package no.dravivio.common;

import org.apache.commons.collections.Transformer;

public class AxxIteratorWrapper implements AxxIterator {

	private final AxxIterator iter;
	private final Transformer transformer;

	public AxxIteratorWrapper(AxxIterator iter, Transformer transformer) {
		this.iter = iter;
		this.transformer = transformer;
	}

	public boolean hasNext() {
		return iter.hasNext();
	}

	public Object[] next_n(int n) {
		Object[] next = iter.next_n(n);
		for (int i = 0; i < next.length; i++) {
			next[i] = transformer.transform(next[i]);
		}
		return next;
	}

	public void close() {
		iter.close();
	}
}
