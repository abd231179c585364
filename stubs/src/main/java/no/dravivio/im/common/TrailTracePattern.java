// Stand-in for the host's trail trace pattern value: the bytes of the pattern.
package no.dravivio.im.common;

public class TrailTracePattern {

	private final byte[] bytes;

	/** An empty pattern. */
	public TrailTracePattern() {
		this(new byte[0]);
	}

	public TrailTracePattern(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] byteValue() {
		return bytes;
	}
}
