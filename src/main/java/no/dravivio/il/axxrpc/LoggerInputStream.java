package no.dravivio.il.axxrpc;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Passes a stream on and keeps a copy of what was read, for the protocol log.
 */
public class LoggerInputStream extends FilterInputStream {

	private ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public LoggerInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int b = super.read();
		// -1 marks the end of the stream, not a byte, so it is not copied.
		if (b != -1) {
			copy.write(b);
		}
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		int n = super.read(buf, off, len);
		// Only the bytes actually read go into the copy; -1 and 0 add nothing.
		if (n > 0) {
			copy.write(buf, off, n);
		}
		return n;
	}

	public String getLoggedStream() {
		return new String(copy.toByteArray(), StandardCharsets.UTF_8);
	}
}
