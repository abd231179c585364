// Stand-in for the host's iterator wrapper: hands on the elements of another iterator (or of a
// plain Iterator), through a transformer, or keeping only those a predicate accepts.
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

public class AxxIteratorWrapper implements AxxIterator {

	private final AxxIterator iter;
	private final Iterator<?> plain;
	private final Transformer transformer;
	private final Predicate predicate;
	private final List<Object> accepted = new ArrayList<Object>();

	public AxxIteratorWrapper(AxxIterator iter, Transformer transformer) {
		this(iter, null, transformer, null);
	}

	public AxxIteratorWrapper(AxxIterator iter, Predicate predicate) {
		this(iter, null, null, predicate);
	}

	public AxxIteratorWrapper(Iterator<?> plain) {
		this(null, plain, null, null);
	}

	/** The elements of a collection, in its order. */
	public AxxIteratorWrapper(Collection<?> elements) {
		this(null, elements.iterator(), null, null);
	}

	private AxxIteratorWrapper(AxxIterator iter, Iterator<?> plain, Transformer transformer, Predicate predicate) {
		this.iter = iter;
		this.plain = plain;
		this.transformer = transformer;
		this.predicate = predicate;
	}

	public boolean hasNext() {
		if (predicate == null) {
			return plain != null ? plain.hasNext() : iter.hasNext();
		}
		while (accepted.isEmpty() && iter.hasNext()) {
			for (Object o : iter.next_n(getPreferredBatchSize())) {
				if (predicate.evaluate(o)) {
					accepted.add(o);
				}
			}
		}
		return !accepted.isEmpty();
	}

	public Object[] next_n(int n) {
		if (plain != null) {
			List<Object> next = new ArrayList<Object>();
			while (next.size() < n && plain.hasNext()) {
				next.add(plain.next());
			}
			return next.toArray();
		}
		if (predicate != null) {
			hasNext();
			List<Object> head = accepted.subList(0, Math.min(n, accepted.size()));
			Object[] next = head.toArray();
			head.clear();
			return next;
		}
		Object[] next = iter.next_n(n);
		for (int i = 0; i < next.length; i++) {
			next[i] = transformer.transform(next[i]);
		}
		return next;
	}

	public void close() {
		if (iter != null) {
			iter.close();
		}
	}
}
