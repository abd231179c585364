// Stand-in for the host's byte array value, called members only.
package no.dravivio.common.val;

public class ByteArray {

	private final byte[] bytes;

	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] byteValue() {
		return bytes;
	}
}
