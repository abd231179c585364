// Stand-in for the host's byte array value, called members only. Its text form is two hex digits
// per byte, separated by spaces: "0a 1b ff".
package no.dravivio.common.val;

public class ByteArray implements AxxValue {

	private final byte[] bytes;

	public ByteArray() {
		this(new byte[0]);
	}

	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Parses the text form: hex bytes of one or two digits, separated by white space. */
	public ByteArray(String text) {
		String trimmed = text.trim();
		String[] tokens = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
		bytes = new byte[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			int b = Integer.parseInt(tokens[i], 16);
			if (tokens[i].length() > 2 || b < 0) {
				throw new NumberFormatException("Not a hex byte: '" + tokens[i] + "'");
			}
			bytes[i] = (byte) b;
		}
	}

	public byte[] byteValue() {
		return bytes;
	}

	/** The bytes themselves. */
	public Object getValue() {
		return bytes;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
