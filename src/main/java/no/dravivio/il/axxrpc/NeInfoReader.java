package no.dravivio.il.axxrpc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Reads the info page an NE serves over HTTP: lines of key=value giving the protocol version, the
 * SSL flag, the description, the IM version, the TMN brand and the path of the RPC endpoint. The
 * given ports and pages are tried in turn until one answers with a protocol version.
 */
public class NeInfoReader {

	private static final Logger log = Logger.getLogger();
	private static final int TIMEOUT = 5000;

	private Properties info = null;
	private int port = -1;

	public NeInfoReader(String ip, boolean useSSL, int[] ports, String[] urls) {
		// Every page is tried on a port before the next port; the first answer with a protocol
		// wins and ends both loops.
		for (int i = 0; i < ports.length && info == null; i++) {
			for (int j = 0; j < urls.length && info == null; j++) {
				try {
					URL url = new URL((useSSL ? "https" : "http") + "://" + ip + ":" + ports[i] + "/" + urls[j]);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// 5 s for connecting and for reading, so a silent address cannot hold up the
					// search.
					con.setConnectTimeout(TIMEOUT);
					con.setReadTimeout(TIMEOUT);
					Properties props = new Properties();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
						props.load(in);
					}
					// A page without "protocol" is not taken as the NE's info, and the search goes
					// on.
					if (props.getProperty("protocol") != null) {
						info = props;
						port = ports[i];
					}
				}
				catch (Exception e) {
					// Any failure moves on to the next page.
					log.debug("No NE info at " + ip + ":" + ports[i] + "/" + urls[j] + ": " + e);
				}
			}
		}
	}

	public boolean isSuccess() {
		return info != null;
	}

	public boolean useSSL() {
		return "true".equals(info.getProperty("ssl"));
	}

	public String getProtocolVersion() {
		return info.getProperty("protocol");
	}

	/** The NE's description (its product name); null when not given or no info was read. */
	public String getDescription() {
		return info == null ? null : info.getProperty("description");
	}

	/** The version of the NE's information model, e.g. "3.1"; null when not given or no info was read. */
	public String getIMVersion() {
		return info == null ? null : info.getProperty("imversion");
	}

	/** The TMN brand the NE is made for; null when not given or no info was read. */
	public String getTmnBrand() {
		return info == null ? null : info.getProperty("tmnbrand");
	}

	/**
	 * The URL of the NE's RPC endpoint on the given address.
	 */
	public String createUrl(String ip) {
		return (useSSL() ? "https" : "http") + "://" + ip + ":" + port + info.getProperty("url");
	}
}
