// Stand-in for the host's real number value, called members only.
package no.dravivio.common.val;

public class AxxDouble implements AxxValue {

	private final Double value;

	/** Parses the decimal text of the number, e.g. "2.5" or "7". */
	public AxxDouble(String text) {
		this.value = Double.valueOf(text.trim());
	}

	/** The Double. */
	public Object getValue() {
		return value;
	}

	public String toString() {
		return value.toString();
	}
}
