// Stand-in for the host's chained iterator: the elements of several iterators, one after another.
package no.dravivio.common;

import java.util.ArrayList;
import java.util.List;

public class ChainedAxxIterator implements AxxIterator {

	private final List<AxxIterator> iters = new ArrayList<AxxIterator>();

	public void add(AxxIterator iter) {
		if (iter != null) {
			iters.add(iter);
		}
	}

	public boolean hasNext() {
		while (!iters.isEmpty() && !iters.get(0).hasNext()) {
			iters.remove(0).close();
		}
		return !iters.isEmpty();
	}

	public Object[] next_n(int n) {
		return hasNext() ? iters.get(0).next_n(n) : new Object[0];
	}

	public void close() {
		for (AxxIterator iter : iters) {
			iter.close();
		}
		iters.clear();
	}
}
