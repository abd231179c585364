// Stand-in for the network element (a device), used by the tests and by hand:
// an HTTP server on <ip>:80 speaking AxxRPC (XML over HTTP) from the data in its data file, sending
// SNMP traps, and typed commands (stdin or command()) that raise alarms, events and switches.
package stubs.ne;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class NeStandIn {
	private static final String COMMANDS = "commands: alarm <cid>:<index> <cause> <severity 2-5> [text...] | "
		+ "clear <cid>:<index> <cause> [text...] | event <cid>:<index> <cause> <type> [text...] | "
		+ "switch <cid>:<index from> <cid>:<index to> <notificationId> <reason> <type> [text...] | stop | start | quit"
		+ " (index - = empty)";
	private final NeData data;
	private final NeRpc rpc;
	private final NeTraps traps;
	private final String protocol;
	private final InetSocketAddress address;
	/** null while stopped. */
	private HttpServer server;

	private NeStandIn(String ip, String dataFile, String protocol) throws IOException {
		if (!protocol.equals("1.2") && !protocol.equals("1.3")) {
			throw new IllegalArgumentException("protocol must be 1.2 or 1.3: " + protocol);
		}
		this.protocol = protocol;
		data = NeData.load(dataFile);
		address = new InetSocketAddress(InetAddress.getByName(ip), 80);
		traps = new NeTraps(data, address.getAddress());
		rpc = new NeRpc(data, protocol, traps);
		try {
			traps.sending(true);
			for (String line : data.commands) {
				try {
					traps.command(line.split("\\s+"));
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(dataFile + ": do " + line + ": " + e.getMessage(), e);
				}
			}
			restart();
		} catch (IOException | RuntimeException e) {
			traps.sending(false);
			throw e;
		}
	}

	/** Starts a stand-in serving HTTP on ip:80; protocol "1.2" or "1.3" (null = 1.3). */
	public static NeStandIn start(String ip, String dataFile, String protocol) throws IOException {
		return new NeStandIn(ip, dataFile, protocol == null ? "1.3" : protocol);
	}

	/** Stops serving and frees the port at once; the NE keeps its data and logs notifications but sends no traps. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		try {
			traps.sending(false);
		} catch (IOException e) {
			System.err.println("NE " + address.getHostString() + ": closing the trap sender: " + e);
		}
	}

	/** Serves again (after stop) on the same address, with the same data, and sends traps again. */
	public synchronized void restart() throws IOException {
		if (server == null) {
			HttpServer s = HttpServer.create(address, 0);
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					NeStandIn.this.handle(ex);
				}
			});
			s.start();
			server = s;
		}
		traps.sending(true);
	}

	/**
	 * Runs a typed command (alarm, clear, event, switch, stop, start, quit; quit only stops here) and returns
	 * the line it prints: what it did (with the log sequence number) or why not; the command list when unknown.
	 */
	public String command(String line) {
		String[] w = line.strip().split("\\s+");
		try {
			switch (w[0]) {
				case "alarm":
				case "clear":
				case "event":
				case "switch":
					synchronized (rpc) {
						return traps.command(w);
					}
				case "stop":
				case "quit": {
					boolean was = serving();
					stop();
					return w[0].equals("quit") ? "quit: stopped" : was ? "stopped serving " + url() + ", sending no traps" : "already stopped";
				}
				case "start": {
					boolean was = serving();
					restart();
					return (was ? "already serving " : "serving again ") + url();
				}
				default:
					return COMMANDS;
			}
		} catch (IllegalArgumentException | IOException e) {
			return w[0] + " refused: " + e.getMessage();
		}
	}

	private synchronized boolean serving() {
		return server != null;
	}

	private String url() {
		return "http://" + address.getHostString() + ":80/";
	}

	/** The instances of a class in order: index text -> (attrId -> value text, e.g. "5", "abc", "0011aa", "177:3"). */
	public SortedMap<String, Map<String, String>> getInstances(String classId) {
		return rpc.instances(classId);
	}

	/** The most instances getm/getm2 answer at once. */
	public void setPageSize(int pageSize) {
		rpc.setPageSize(pageSize);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			if (path.equals("/info") && method.equals("GET")) {
				send(ex, 200, "text/plain", "protocol=" + protocol + "\nssl=false\ndescription=" + info("description")
					+ "\nimversion=" + info("imversion") + "\ntmnbrand=" + info("tmnbrand") + "\nurl=/xrpc\n");
			} else if (path.equals("/xrpc") && method.equals("POST")) {
				Element req;
				try {
					req = NeRpc.parse(ex.getRequestBody().readAllBytes());
				} catch (Exception e) {
					send(ex, 400, "text/plain", "Bad request: " + e.getMessage() + "\n");
					return;
				}
				send(ex, 200, "text/xml", rpc.answer(req));
			} else if (path.equals("/info") || path.equals("/xrpc")) {
				send(ex, 405, "text/plain", "Method not allowed\n");
			} else {
				send(ex, 404, "text/plain", "Not found\n");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", "Internal error: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	private String info(String key) {
		return data.info.getOrDefault(key, "");
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		String enc = String.join(",", ex.getRequestHeaders().getOrDefault("Accept-Encoding", List.of()));
		if (code == 200 && enc.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(z)) {
				g.write(out);
			}
			out = z.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
	}

	/** java stubs.ne.NeStandIn ip datafile [1.2]; type commands (quit to stop, anything else lists them). */
	public static void main(String[] args) throws IOException {
		if (args.length < 2 || args.length > 3) {
			System.err.println("usage: java stubs.ne.NeStandIn <ip> <datafile> [1.2]");
			System.exit(2);
		}
		NeStandIn ne = start(args[0], args[1], args.length > 2 ? args[2] : "1.3");
		System.out.println("NE stand-in (protocol " + ne.protocol + ") listening on " + ne.url() + " - type quit to stop, help for the commands");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) {
				System.out.println(ne.command(line));
				if (line.strip().equals("quit")) {
					System.exit(0);
				}
			}
		}
		// end of input: the server thread keeps the program running (unless stopped)
	}
}
