package no.dravivio.il.axxrpc;

/**
 * Holds a byte array value in the hexadecimal text form it has on the wire.
 */
public class BAHolder {

	private String value = null;

	public BAHolder(String value) {
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}

	/**
	 * Prints as the hex text exactly as it is on the wire.
	 */
	public String toString() {
		return value;
	}
}
