// Stand-in for the host's sequence number as an object; its text is the number.
package no.dravivio.common.eventsynch;

public final class SeqNo implements Comparable<SeqNo> {

	private final long value;

	public SeqNo(long value) {
		this.value = value;
	}

	public int compareTo(SeqNo o) {
		return Long.compare(value, o.value);
	}

	public boolean equals(Object o) {
		return o instanceof SeqNo && ((SeqNo) o).value == value;
	}

	public int hashCode() {
		return Long.hashCode(value);
	}

	public String toString() {
		return Long.toString(value);
	}
}
