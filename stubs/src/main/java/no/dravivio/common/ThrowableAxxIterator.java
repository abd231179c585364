// Stand-in for the host's throwing iterator: hands on the elements of another iterator, and
// throws an element that is an exception instead of handing it on.
package no.dravivio.common;

import java.util.Iterator;

import org.apache.commons.collections.Transformer;

public class ThrowableAxxIterator extends AxxIteratorWrapper {

	public ThrowableAxxIterator(AxxIterator iter) {
		super(iter, new Transformer() {
			public Object transform(Object o) {
				return o;
			}
		});
	}

	public ThrowableAxxIterator(Iterator<?> iter) {
		super(iter);
	}

	public Object[] next_n(int n) {
		Object[] next = super.next_n(n);
		for (Object o : next) {
			if (o instanceof RuntimeException) {
				throw (RuntimeException) o;
			}
		}
		return next;
	}
}
