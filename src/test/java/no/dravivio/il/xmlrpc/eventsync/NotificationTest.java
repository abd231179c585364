/*
 * Checks the notifications reaching the NotificationHandler while a HostStandIn has loaded an
 * XmlRpcResource for a NeStandIn. A listener turns each notification into its toString text on the
 * received queue. next and assertNext wait up to 20 seconds for the next text and check it, and
 * the queue is cleared before each test. The tests make the NE raise traps through ne.command, or
 * change the resource directly, then read the queue in order. They share one NE and one resource,
 * so trap destination rows deleted or created in one test carry over.
 */
package no.dravivio.il.xmlrpc.eventsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.axxrpc.AxxRpcAdapterTest;
import no.dravivio.il.xmlrpc.XmlRpcResource;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostStandIn;
import stubs.ne.NeStandIn;

/**
 * Notifications of an NE stand-in reaching the host stand-in: traps mapped to notifications
 * (J18), sequence gaps and connection loss (J19), history and resync (J21), and the resource's
 * startup and shutdown with the trap subscription on the NE (J17, J20).
 */
public class NotificationTest {

	static final String IP = "127.0.0.33";
	static final String NS = "no.dravivio.im.axxsw.";

	private static NeStandIn ne;
	private static HostStandIn host;
	private static XmlRpcResource resource;
	/**
	 * The listener adds from the delivery thread while tests poll, hence a blocking queue.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void load() throws Exception {
		ne = NeStandIn.start(IP, "stubs/ne-data.txt", null);
		host = new HostStandIn(new PrintStream(new ByteArrayOutputStream()));
		((NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true)).addNotificationListener(new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				received.add(notification.toString());
			}

			public void handleNotifications(List<Notification> notifications, Object handback) {
				// A list is handled one notification at a time, which keeps the queue in delivery
				// order.
				notifications.forEach(n -> handleNotification(n, handback));
			}
		}, null, null);
		host.run("load " + IP + " admin admin123");
		resource = (XmlRpcResource) ((MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true)).getMResource(new RID(IP));
	}

	@AfterClass
	public static void stop() {
		host.shutdown();
		ne.stop();
	}

	@Before
	public void forget() {
		received.clear();
	}

	private static String next() throws InterruptedException {
		// After 20 seconds poll gives null, and the test fails with "no notification".
		String n = received.poll(20, TimeUnit.SECONDS);
		assertNotNull("no notification", n);
		return n;
	}

	/**
	 * Every part must appear in the same notification's text.
	 */
	private static void assertNext(String... parts) throws InterruptedException {
		String n = next();
		for (String part : parts) {
			assertTrue(n, n.contains(part));
		}
	}

	@Test
	public void trapsBecomeNotifications() throws Exception {
		// The numeric fields of the command are mapped to severity critical and cause "Link down",
		// as asserted next.
		ne.command("alarm 86:3 1 2 link down on 3");
		assertNext("AlarmNotification", "LanPort:86:3", "severity=critical", "cause=\"Link down\"", "text=\"link down on 3\"");
		ne.command("clear 86:3 1");
		assertNext("AlarmNotification", "LanPort:86:3", "severity=cleared");
		// An event on class 185 with id "-" is reported against the NE root.
		ne.command("event 185:- 10 1 saved");
		assertNext("EventNotification", "NE:eqroot", "description=\"Configuration changed\"");
		ne.command("switch 86:1 208:5 20 3 1");
		assertNext("ProtectionSwitchNotification", "from=[" + IP + "]" + NS + "LanPort:86:1", "to=[" + IP + "]" + NS + "WanPort:208:5", "reason=signal fail");
		AttributeList vlan = new AttributeList();
		vlan.add("Name", "voice");
		// Changes made through the resource come back as creation, attribute change and deletion
		// notifications for the new VLAN 205:21.
		MOID created = resource.create(NS + "Vlan", null, vlan);
		assertNext("OCNotification", "Vlan:205:21");
		resource.setAttribute(created, "VlanId", 30);
		assertNext("AVCNotification", "Vlan:205:21");
		resource.delete(created);
		assertNext("ODNotification", "Vlan:205:21");

		// A trap under this enterprise id must give no notification within 500 ms.
		AxxRpcAdapterTest.sendTrap(IP, "1.3.6.1.4.1.9999", 1);
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void missedTrapsComeFromTheLogsInOrder() throws Exception {
		MOID destination = new MOID(NS + "TrapDestination", "320:1", new RID(IP));
		// Without the destination row the next two alarms are not sent. After the row is created
		// again, they arrive ahead of the new alarm, in the order they were raised.
		resource.delete(destination);
		ne.command("alarm 86:1 1 3 first missed");
		ne.command("alarm 86:2 2 4 second missed");
		AttributeList row = new AttributeList();
		row.add("Address", "127.0.0.1");
		row.add("Port", 10162);
		resource.create(NS + "TrapDestination", null, row);
		ne.command("alarm 86:4 1 2 received");
		assertNext("LanPort:86:1", "first missed");
		assertNext("LanPort:86:2", "second missed");
		assertNext("LanPort:86:4", "received");
	}

	@Test
	public void connectionLossAndReturnAreNotifiedWithTheMissedAlarms() throws Exception {
		// Every destination row is deleted first, so the alarm raised while the NE is down can
		// reach the resource only after it returns.
		for (String row : ne.getInstances("320").keySet()) {
			resource.delete(new MOID(NS + "TrapDestination", "320:" + row, new RID(IP)));
		}
		ne.stop();
		// a resync whose alarm list cannot be read is not closed as complete
		resource.getAttribute(new MOID(NS + "NE", "eqroot", new RID(IP)), "AlarmResync", false);
		// The failed read gives notifications of type 4, then type 1, in that order.
		assertNext("NeMgtNotification", "type=4");
		assertNext("NeMgtNotification", "type=1");
		// The alarm is raised on the stopped NE, then the NE restarts; type 2 follows, and then
		// the missed alarm.
		ne.command("alarm 86:4 2 3 while away");
		ne.restart();
		assertNext("NeMgtNotification", "type=2");
		assertNext("AlarmNotification", "LanPort:86:4", "while away");
		// On return the resource writes its trap destination again, leaving exactly one row.
		assertEquals("the subscription is written again", 1, ne.getInstances("320").size());
	}

	@Test
	public void historyAndResync() throws Exception {
		MOID root = new MOID(NS + "NE", "eqroot", new RID(IP));
		ne.command("event 185:- 11 1 restarted");
		ne.command("switch 86:2 208:5 20 2 1");
		// Waits for the two notifications of these commands, so both are in the history before it
		// is read.
		next();
		next();
		List<String> history = new ArrayList<String>();
		// AlarmHistory is an iterator of notification objects; only their class names are kept.
		AxxIterator iter = (AxxIterator) resource.getAttribute(root, "AlarmHistory", false);
		while (iter.hasNext()) {
			for (Object n : iter.next_n(10)) {
				history.add(n.getClass().getSimpleName());
			}
		}
		assertTrue(history.toString(), history.contains("AlarmNotification") && history.contains("EventNotification")
				&& history.contains("ProtectionSwitchNotification"));
		// The history holds as many AlarmNotifications as class 301 has rows.
		assertEquals(ne.getInstances("301").size(), Collections.frequency(history, "AlarmNotification"));

		received.clear();
		resource.getAttribute(root, "AlarmResync", false);
		assertNext("NeMgtNotification", "type=4");
		// The resync gives one AlarmNotification per row of class 310, between the type 4 and type
		// 5 notifications.
		for (int i = 0; i < ne.getInstances("310").size(); i++) {
			assertNext("AlarmNotification");
		}
		assertNext("NeMgtNotification", "type=5");
	}

	@Test
	public void startupSubscribesAndShutdownUnsubscribes() throws Exception {
		// A second NE, so the subscription of the shared resource is untouched.
		NeStandIn other = NeStandIn.start("127.0.0.35", "stubs/ne-data.txt", null);
		try {
			host.run("load 127.0.0.35 admin admin123");
			XmlRpcResource second = (XmlRpcResource) ((MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true)).getMResource(new RID("127.0.0.35"));
			// Loading writes row 1 of class 320, with an address in attribute 1 and port 10162 in
			// attribute 2.
			assertEquals("{1=127.0.0.1, 2=10162}", other.getInstances("320").get("1").toString());
			second.shutdown(false);
			// Shutdown removes the row and logs out, which leaves the adapter's session id at "0".
			assertTrue(other.getInstances("320").isEmpty());
			assertEquals("logged out", "0", second.getAdapter().getSessionId());
		}
		finally {
			other.stop();
		}
	}
}
