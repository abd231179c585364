// Stand-in for the host's empty iterator, called members only.
package no.dravivio.common;

public class EmptyIterator implements AxxIterator {

	private static final EmptyIterator INSTANCE = new EmptyIterator();

	public static EmptyIterator getInstance() {
		return INSTANCE;
	}

	public boolean hasNext() {
		return false;
	}

	public Object[] next_n(int n) {
		return new Object[0];
	}

	public void close() {
	}
}
