/*
 * Runs XRPCScriptServer.main on its own threads, with System.in and System.out switched to test
 * streams. One class-wide server listens on PORT, logged in to the NE at IP, and gets "exit"
 * through a pipe after all tests. Before each test that NE is restarted from its data file.
 * Console tests run further mains with their own input against CONSOLE_IP, and the socket tests
 * send one UTF string per connection and read one UTF reply.
 */
package no.dravivio.il.axxrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ne.NeStandIn;

/**
 * The script server from its main: console commands and flags (J1), and over its port a script
 * (J2), port info (J3) and bridge reset (J4), against an NE stand-in.
 */
public class XRPCScriptServerTest {

	static final String IP = "127.0.0.20";
	/** The NE of the console tests, apart from the one the server on PORT is logged in to. */
	static final String CONSOLE_IP = "127.0.0.19";
	/**
	 * The console test uses PORT + 1 and the guest server PORT + 2, so neither collides with the
	 * class-wide listener.
	 */
	static final int PORT = 47101;

	private static NeStandIn ne;
	private static NeStandIn consoleNe;
	private static PipedOutputStream console;
	private static Thread server;

	@BeforeClass
	public static void start() throws Exception {
		ne = NeStandIn.start(IP, "stubs/ne-data.txt", null);
		consoleNe = NeStandIn.start(CONSOLE_IP, "stubs/ne-data.txt", null);
		console = new PipedOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The piped input keeps the server's console open until stop writes "exit"; its output is
		// watched for the prompt.
		server = run(new PipedInputStream(console), new PrintStream(out, true),
				"-port", "" + PORT, "-ip", IP, "-user", "admin", "-password", "admin123");
		// Waits up to 100 × 50 ms = 5 s for the "CMD>" prompt as a sign the server is ready; after
		// that the tests go on regardless.
		for (int i = 0; i < 100 && !out.toString().contains("CMD>"); i++) {
			Thread.sleep(50);
		}
	}

	/** Each test starts with the NE's data as in its file; the server logs in again by itself. */
	@Before
	public void restartNe() throws Exception {
		ne.stop();
		ne = NeStandIn.start(IP, "stubs/ne-data.txt", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		// "exit" through the pipe ends main; the join waits at most 5 s.
		console.write("exit\n".getBytes());
		server.join(5000);
		ne.stop();
		consoleNe.stop();
	}

	private static Thread run(InputStream in, PrintStream out, String... args) {
		// System.in and System.out are global to the JVM, so while this thread runs they are
		// switched for all threads; finally restores the streams seen at its start.
		Thread t = new Thread(() -> {
			InputStream oldIn = System.in;
			PrintStream oldOut = System.out;
			System.setIn(in);
			System.setOut(out);
			try {
				XRPCScriptServer.main(args);
			}
			finally {
				System.setIn(oldIn);
				System.setOut(oldOut);
			}
		});
		t.start();
		return t;
	}

	private static String send(String request) throws Exception {
		return send(PORT, request);
	}

	private static String send(int port, String request) throws Exception {
		// One connection per request; writeUTF and readUTF frame the text with a two-byte length,
		// so a string over 65535 encoded bytes throws UTFDataFormatException.
		try (Socket s = new Socket("127.0.0.1", port)) {
			new DataOutputStream(s.getOutputStream()).writeUTF(request);
			return new DataInputStream(s.getInputStream()).readUTF();
		}
	}

	@Test
	public void consoleCommandsAndFlags() throws Exception {
		int port = PORT + 1;
		// The second start on the same port must be refused, "info" after "stop" must report no
		// listener, and a wrong password precedes the good login.
		String commands = "help\nstart " + port + "\nstart " + port + "\ninfo\nstop\ninfo\nlogout\n"
				+ "login " + CONSOLE_IP + " admin wrong\nlogin " + CONSOLE_IP + " admin admin123\ninfo\nlogout\nexit\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(new ByteArrayInputStream(commands.getBytes()), new PrintStream(out, true), "-debug", "true").join(20000);
		String text = out.toString();
		assertTrue(text, text.contains("Setting debug to true"));
		assertTrue(text, text.contains("start [tcpport]        : Starts the listener at the given TCP port"));
		assertTrue(text, text.contains("Listener already exists ( port " + port + ")"));
		// "Listening to port" must appear exactly once, so the second start opened no second
		// listener.
		assertEquals(text, 1, text.split("Listening to port").length - 1);
		assertTrue(text, text.matches("(?s).*Listening on port " + port + ".*Listener not running!.*"));
		assertTrue(text, text.contains("Unexpted error on login: Login refused for user admin (reason 6)"));
		assertTrue(text, text.contains("Logged in as admin to " + CONSOLE_IP + ".\n  Debug is on."));
		assertTrue(text, text.endsWith("Logged out\nCMD>Bye\n"));
		// Binding the port again proves that stop released it; a BindException would fail the
		// test.
		new ServerSocket(port).close();
	}

	@Test
	public void endOfInputEndsTheConsole() throws Exception {
		// Threads that existed before are left out, so only Keep-Alive threads started by this run
		// are judged.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String commands = "login " + CONSOLE_IP + " admin admin123\ninfo\n";
		// The input ends after "info" without "exit"; main must return on end of input.
		Thread console = run(new ByteArrayInputStream(commands.getBytes()), new PrintStream(out, true));
		console.join(5000);
		assertFalse(console.isAlive());
		assertTrue(out.toString(), out.toString().endsWith("Logged in as admin to " + CONSOLE_IP + ".\n  Debug is off.\nCMD>"));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// no listener runs, so the keep-alive may not keep the program from ending
			assertTrue(before.contains(t) || !t.getName().equals("Keep-Alive") || t.isDaemon());
		}
	}

	@Test
	public void exitAfterLoginsAndLogoutsEndsTheKeepAlive() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		String login = "login " + CONSOLE_IP + " admin admin123\n";
		PipedOutputStream input = new PipedOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread console = run(new PipedInputStream(input), new PrintStream(out, true));
		// A login, logout and second login, so the run may start more than one keep-alive.
		input.write((login + "logout\n" + login).getBytes());
		// Waits up to 200 × 50 ms = 10 s for "Loggin as" to appear twice, that is split giving
		// three parts.
		for (int i = 0; i < 200 && out.toString().split("Loggin as").length < 3; i++) {
			Thread.sleep(50);
		}
		List<Thread> keepAlive = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Keep-Alive") && !before.contains(t)) {
				keepAlive.add(t);
			}
		}
		// "exit" is sent only after the new Keep-Alive threads are collected; each must then end
		// within a second.
		input.write("exit\n".getBytes());
		console.join(5000);
		assertFalse(keepAlive.isEmpty());
		for (Thread t : keepAlive) {
			t.join(1000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void scriptChangesTheNe() throws Exception {
		// Two batches: a set on 177:3, a create of a 206 instance under 205:20 that refers to
		// 177:4, and a delete of a 174 instance matched with pattern "i.ba".
		String script = "<xrcpscript><batch>"
				+ "<setAttributes classId=\"177\" oid=\"177:3\"><ai i=\"12\" v=\"1\"/><as i=\"1\" v=\"up link\"/></setAttributes>"
				+ "<create classId=\"206\" parent=\"205:20\"><am i=\"3\" c=\"177\" v=\"177:4\"/><ai i=\"4\" v=\"2\"/></create>"
				+ "</batch><batch><delete classId=\"174\" oid=\"174:2.01005e000002\" pattern=\"i.ba\"/></batch></xrcpscript>";
		assertEquals("OK", send(script));
		assertEquals("up link", ne.getInstances("177").get("3").get("1"));
		// The created 206 instance is found under index "20.4" in the NE's data.
		assertEquals("177:4", ne.getInstances("206").get("20.4").get("3"));
		assertFalse(ne.getInstances("174").containsKey("2.01005e000002"));

		// A failed op comes back as "ERROR:" followed by the NE's message and its id in brackets.
		assertEquals("ERROR:No such instance (20010)", send("<xrcpscript><batch><delete classId=\"205\" oid=\"205:99\"/></batch></xrcpscript>"));
	}

	@Test
	public void portInfoListsThePorts() throws Exception {
		String all = send("<portinfo/>");
		assertTrue(all, all.contains("<port id=\"LAN:1\" type=\"CEP\" mac=\"00:11:22:0a:00:01\" cap=\"10G\" status=\"up\"/>"));
		assertTrue(all, all.contains("<port id=\"WAN:5\" type=\"PNP\" mac=\"00:11:22:0a:00:05\" cap=\"10G\" status=\"up\"/>"));
		assertTrue(all, all.contains("<port id=\"LAG:6\" type=\"CNP\" mac=\"00:11:22:0a:00:06\" cap=\"10G\" status=\"up\"/>"));
		assertTrue(all, all.contains("<port id=\"LAN:4\" type=\"PNP\" mac=\"00:11:22:0a:00:04\" cap=\"100M\" status=\"na\"/>"));
		// Six ports in all; with filter="true" only the two of type PNP remain.
		assertEquals(all, 6, all.split("<port ").length - 1);
		String pnp = send("<portinfo filter=\"true\"/>");
		assertEquals(pnp, 2, pnp.split("type=\"PNP\"").length - 1);
		assertEquals(pnp, 2, pnp.split("<port ").length - 1);
	}

	@Test
	public void bridgeResetRefusedByTheNeIsAnError() throws Exception {
		PipedOutputStream input = new PipedOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A second server on PORT + 2, logged in to CONSOLE_IP as guest.
		Thread guest = run(new PipedInputStream(input), new PrintStream(out, true),
				"-port", "" + (PORT + 2), "-ip", CONSOLE_IP, "-user", "guest", "-password", "guest123");
		for (int i = 0; i < 100 && !out.toString().contains("CMD>"); i++) {
			Thread.sleep(50);
		}
		// The NE refuses the reset for guest, and the server passes the refusal on as an ERROR
		// reply.
		assertEquals("ERROR:Permission denied (20100)", send(PORT + 2, "<resetbridge/>"));
		input.write("exit\n".getBytes());
		guest.join(5000);
	}

	@Test
	public void bridgeResetDeletesMulticastsVlanPortsAndVlans() throws Exception {
		// The counts are taken before the reset, since the reply reports how many instances of
		// each class were deleted.
		int vlans = ne.getInstances("205").size();
		int vlanPorts = ne.getInstances("206").size();
		int multicasts = ne.getInstances("174").size();
		assertEquals("<resetbridge>\n  <delete class=\"VLAN\" count=\"" + vlans + "\"/>\n"
				+ "  <delete class=\"VLANPort\" count=\"" + vlanPorts + "\"/>\n"
				+ "  <delete class=\"StaticUnicast\" count=\"" + multicasts + "\"/>\n</resetbridge>", send("<resetbridge/>"));
		assertTrue(ne.getInstances("205").isEmpty());
		assertTrue(ne.getInstances("206").isEmpty());
		assertTrue(ne.getInstances("174").isEmpty());
	}
}
