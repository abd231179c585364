// Stand-in for the host's path trace pattern value: the bytes of the pattern.
package no.dravivio.im.common;

public class PathTracePattern {

	private final byte[] bytes;

	/** An empty pattern. */
	public PathTracePattern() {
		this(new byte[0]);
	}

	public PathTracePattern(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] byteValue() {
		return bytes;
	}
}
