// Stand-in for the host's information-model byte array value, called members only.
package no.dravivio.im.common;

public class ByteArray {

	private final byte[] bytes;

	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}
}
