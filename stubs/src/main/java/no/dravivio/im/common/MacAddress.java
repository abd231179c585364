// Stand-in for the host's MAC address value: six bytes, shown as "00:1a:2b:3c:4d:5e".
package no.dravivio.im.common;

public class MacAddress {

	private final byte[] bytes;

	public MacAddress(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] byteValue() {
		return bytes;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
