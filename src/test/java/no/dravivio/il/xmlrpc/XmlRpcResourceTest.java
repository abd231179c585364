/*
 * Drives XmlRpcResource end to end: a NeStandIn serves the data file, and a HostStandIn loads the
 * plug-in through text commands. Everything the host prints is captured in hostOut. The class
 * setup loads once with a wrong password and once with the right one, checks the host's whole
 * transcript, and then takes the resource from the MBeanContainer. Most tests share that one
 * resource and that one NE, so a write made in one test stays on the NE for the tests that run
 * after it. Results are checked on the NE through ne.getInstances, keyed by class id, then
 * instance id, then attribute id.
 */
package no.dravivio.il.xmlrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.im.common.MacAddress;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.host.HostStandIn;
import stubs.ne.NeStandIn;

/**
 * The plug-in as the host stand-in loads and calls it, against an NE stand-in: discovery and load
 * (J12), reads and lists (J13), writes, batches and invokes (J14), rows created and deleted (J15),
 * and the table attributes of the mapping (J10).
 */
public class XmlRpcResourceTest {

	/**
	 * Each MOID built by moid carries a RID of this address, and the container finds the loaded
	 * resource by that RID.
	 */
	static final String IP = "127.0.0.32";
	/**
	 * Package prefix of every bean name; moid puts it before the short names used in the tests.
	 */
	static final String NS = "no.dravivio.im.axxsw.";
	static final RID RID = new RID(IP);

	private static NeStandIn ne;
	private static HostStandIn host;
	/**
	 * Never cleared, so it grows across tests. load compares the whole of it, and
	 * tableAttributesGiveTheirRows searches it for later answers.
	 */
	private static ByteArrayOutputStream hostOut = new ByteArrayOutputStream();
	private static XmlRpcResource resource;

	@BeforeClass
	public static void load() throws Exception {
		ne = NeStandIn.start(IP, "stubs/ne-data.txt", null);
		host = new HostStandIn(new PrintStream(hostOut, true));
		// The refused login comes first, so the expected transcript shows a refused user between
		// two connect and discover runs, in that order.
		host.run("load " + IP + " admin nope");
		host.run("load " + IP + " admin admin123");
		// A refused login still reports connect, discover and type; only the accepted one goes on
		// to user, serial and root.
		assertEquals("connect: true\ndiscover: true\ntype: AXXSW\nuser refused: Login refused for user admin (reason 6)\n"
				+ "connect: true\ndiscover: true\ntype: AXXSW\nuser: true\nserial: SN20231207\nroot: " + moid("NE", "eqroot") + "\n",
				hostOut.toString());
		// The loaded resource is registered under the RID of IP, which lets the tests call it
		// without going through the host.
		MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
		resource = (XmlRpcResource) container.getMResource(RID);
	}

	@AfterClass
	public static void stop() {
		host.shutdown();
		ne.stop();
	}

	/**
	 * Always uses RID; for example, moid("NE", "eqroot") names the root of this NE.
	 */
	private static MOID moid(String bean, String oid) {
		return new MOID(NS + bean, oid, RID);
	}

	/**
	 * Drains the iterator ten rows at a time and keeps only each row's instance id, in iterator
	 * order, so the assertions check order as well as content.
	 */
	private static List<Object> ids(AxxIterator rows) {
		List<Object> ids = new ArrayList<Object>();
		while (rows.hasNext()) {
			for (Object row : rows.next_n(10)) {
				ids.add(((MoAttributeList) row).getMOID().getObjectId().getId());
			}
		}
		return ids;
	}

	@Test
	public void loadRootLoadsTheRootOnly() throws Exception {
		// A second NE on its own address, so this test does not touch the shared resource.
		NeStandIn other = NeStandIn.start("127.0.0.37", "stubs/ne-data.txt", null);
		try {
			RID rid = new RID("127.0.0.37");
			// loadRoot discovers and logs in directly, without the host, and returns the root
			// MOID.
			assertEquals(new MOID(NS + "NE", "eqroot", rid),
					new XmlRpcDiscovery().loadRoot("AXXSW", new SnmpProperties("127.0.0.37"), "admin", "admin123", rid));
			MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
			assertEquals("sw-1", container.getMResource(rid).getAttribute(new MOID(NS + "NE", "eqroot", rid), "Name", false));
			// Shuts down the resource made for the second NE before that NE stops in the finally
			// block.
			container.getMResource(rid).shutdown(false);
		}
		finally {
			other.stop();
		}
	}

	@Test
	public void readsAndLists() throws Exception {
		// With the flag true, an unknown name comes back as an AttributesOperationException in its
		// own slot, and the other values are still read.
		AttributeList atts = resource.getAttributes(moid("WanPort", "208:5"), new String[] { "Mac", "Speed", "Nope" }, true);
		assertEquals("00:11:22:0a:00:05", atts.getValue("Mac").toString());
		assertEquals(3, atts.getValue("Speed"));
		assertTrue(atts.getValue("Nope") instanceof AttributesOperationException);
		try {
			// With the flag false, reading an instance the NE lacks throws
			// InstanceNotFoundException.
			resource.getAttributes(moid("SwitchPort", "177:9"), new String[] { "Name" }, false);
			fail("a missing instance was read");
		}
		catch (InstanceNotFoundException e) {
		}
		// With no where, every SwitchPort row of the data file is listed, six here, in id order.
		assertEquals(Arrays.asList("177:1", "177:2", "177:3", "177:4", "177:5", "177:6"), ids(resource.getIterator(NS + "SwitchPort", null, null, null)));
		ManagedResourceWhere where = new ManagedResourceWhere();
		where.setIndexFilter("*");
		AVLFExpression exp = new AVLFExpression(1);
		// Operator 1 on PortType with value 2, under index filter "*", keeps only 177:3 and 177:6.
		exp.add(new AVLFOperator(1, "PortType", 2));
		where.addAVLFExpression(exp);
		assertEquals(Arrays.asList("177:3", "177:6"), ids(resource.getIterator(NS + "SwitchPort", null, where, null)));
		where = new ManagedResourceWhere();
		where.setIndexFilter("20.*");
		// Index filter "20.*" keeps the VlanPort rows whose index starts with 20, here only 20.3.
		// An empty attribute array still returns the rows.
		assertEquals(Arrays.asList("206:20.3"), ids(resource.getIterator(NS + "VlanPort", null, where, new String[0])));
		assertTrue(resource.exists(moid("Vlan", "205:10")));
		// exists is also true for the root, whose id is eqroot rather than a class:index pair.
		assertTrue(resource.exists(moid("NE", "eqroot")));
		assertFalse(resource.exists(moid("Vlan", "205:99")));
	}

	@Test
	public void writesBatchesAndInvokes() throws Exception {
		AttributeList atts = new AttributeList();
		atts.add("Name", "uplink");
		atts.add("PortType", 1);
		// Both values reach the NE in one call. Attribute ids 1 and 12 of class 177 hold Name and
		// PortType, and the NE stores strings, so PortType 1 reads back as "1".
		resource.setAttributes(moid("SwitchPort", "177:2"), atts);
		assertEquals("uplink", ne.getInstances("177").get("2").get("1"));
		assertEquals("1", ne.getInstances("177").get("2").get("12"));
		try {
			// Mac of a LanPort is read-only on the NE. The NE's text and code (20012) follow the
			// resource's own "Unable to set" prefix in the message.
			resource.setAttribute(moid("LanPort", "86:1"), "Mac", new MacAddress(new byte[6]));
			fail("a read-only attribute was set");
		}
		catch (AttributesOperationException e) {
			assertEquals("Unable to set Mac of " + NS + "LanPort: Attribute 3 is read-only (20012)", e.getMessage());
		}

		Batch batch = new Batch();
		// A Batch only records requests; they run in executeBatch, and get.getResult is read after
		// that call.
		BatchGet get = batch.getAttributes(moid("NE", "eqroot"), new String[] { "Name", "ManagerIP", "User" });
		MoAttributeList set = new MoAttributeList(moid("SwitchPort", "177:1"));
		set.add("Name", "core");
		batch.setAttributes(set);
		resource.executeBatch(batch);
		// ManagerIP and User come from the session, which gives the NE address and the login name.
		assertEquals(Arrays.asList("sw-1", IP, "admin"), Arrays.asList(((AttributeList) get.getResult()).getValue("Name"),
				((AttributeList) get.getResult()).getValue("ManagerIP"), ((AttributeList) get.getResult()).getValue("User")));
		// The BatchGet keeps the names in the order they were asked for.
		assertArrayEquals(new String[] { "Name", "ManagerIP", "User" }, get.getAttributes());
		assertEquals("core", ne.getInstances("177").get("1").get("1"));

		MoAttributeList row1 = new MoAttributeList(moid("VlanPort", "206:10.1"));
		row1.add("Tagged", 2);
		MoAttributeList row2 = new MoAttributeList(moid("VlanPort", "206:20.3"));
		row2.add("Tagged", 1);
		// editRows writes each row and returns an iterator over the edited rows, two here;
		// attribute 4 of class 206 holds Tagged.
		AxxIterator edited = resource.editRows(new MoAttributeList[] { row1, row2 });
		assertEquals(2, edited.next_n(10).length);
		assertEquals("2", ne.getInstances("206").get("10.1").get("4"));
		assertEquals("1", ne.getInstances("206").get("20.3").get("4"));

		AttributeList params = new AttributeList();
		params.add("1", 3);
		// Parameters are keyed by position as strings; SetAdminStatus with parameter 1 = 3 leaves
		// "3" in attribute 14 of the LanPort.
		resource.invoke(moid("LanPort", "86:4"), "SetAdminStatus", params);
		assertEquals("3", ne.getInstances("86").get("4").get("14"));
	}

	@Test
	public void rowsAreCreatedAndDeleted() throws Exception {
		AttributeList vlan = new AttributeList();
		vlan.add("Name", "voice");
		vlan.add("VlanId", 30);
		// With no id given, the NE allots the index, here 21.
		MOID created = resource.create(NS + "Vlan", null, vlan);
		assertEquals(moid("Vlan", "205:21"), created);
		assertEquals("voice", ne.getInstances("205").get("21").get("1"));
		// Deleting removes the row from the NE, so the data is as it was before this test.
		resource.delete(created);
		assertFalse(ne.getInstances("205").containsKey("21"));

		// Ports of a Vlan is a MOID naming a table. addRow adds a VlanPort under it, and the index
		// is the VLAN plus the next port, here 20.4 after 20.3.
		MOID table = (MOID) resource.getAttribute(moid("Vlan", "205:20"), "Ports", false);
		AttributeList port = new AttributeList();
		port.add("Tagged", 2);
		assertEquals(moid("VlanPort", "206:20.4"), resource.addRow(table, port, NS + "VlanPort"));
		resource.deleteRow(moid("VlanPort", "206:20.4"), NS + "VlanPort");
		// String keys sort, so subMap from "20" to "21" picks the keys that begin with 20; only
		// 20.3 remains.
		assertEquals("[20.3]", ne.getInstances("206").subMap("20", "21").keySet().toString());
		try {
			// A second delete still reaches the NE, and its no-such-instance code (20010) comes
			// back in the message.
			resource.deleteRow(moid("VlanPort", "206:20.4"), NS + "VlanPort");
			fail("a missing row was deleted");
		}
		catch (AttributesOperationException e) {
			assertEquals("Unable to delete " + NS + "VlanPort: No such instance (20010)", e.getMessage());
		}
	}

	@Test
	public void tableAttributesGiveTheirRows() throws Exception {
		ManagementServer ms = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
		// The table MOID is expanded to its rows by the ManagementServer through the Rows
		// attribute, here the two VlanPorts of VLAN 10.
		MOID ports = (MOID) resource.getAttribute(moid("Vlan", "205:10"), "Ports", false);
		assertEquals("[" + moid("VlanPort", "206:10.1") + ", " + moid("VlanPort", "206:10.2") + "]",
				Arrays.toString((MOID[]) ms.getAttribute(ports, "Rows")));
		// StrictPorts narrows the rows further; for VLAN 20, one row remains.
		MOID strict = (MOID) resource.getAttribute(moid("Vlan", "205:20"), "StrictPorts", false);
		assertEquals(1, ((MOID[]) ms.getAttribute(strict, "Rows")).length);
		// EthPort links SwitchPort 177:5 to WanPort 208:5 as a one-row table.
		MOID eth = (MOID) resource.getAttribute(moid("SwitchPort", "177:5"), "EthPort", false);
		assertArrayEquals(new MOID[] { moid("WanPort", "208:5") }, (MOID[]) ms.getAttribute(eth, "Rows"));
		// A StaticMulticast whose port is not found gives null, not an error.
		assertNull(resource.getAttribute(moid("StaticMulticast", "174:2.01005e000002"), "Port", false));
		// the host reads Multicasts with the where of its query
		host.run("get SwitchPort 177:1 Multicasts Name=video");
		// The transcript must hold both answers: the video multicast followed by "1 rows", and a
		// Multicasts line followed by "0 rows".
		host.run("get SwitchPort 177:1 Multicasts");
		String text = hostOut.toString();
		assertTrue(text, text.contains("\n" + moid("StaticMulticast", "174:1.01005e000001") + "\n1 rows\n"));
		assertTrue(text, text.matches("(?s).*\nMulticasts=[^\n]*\n0 rows\n.*"));
	}

	@Test
	public void severalAttributesGiveWhatEachGivesAlone() throws Exception {
		MOID port = moid("SwitchPort", "177:1");
		MOID multicast = moid("StaticMulticast", "174:1.01005e000001");
		// Reading EthPort among other names, or reading Port in a batch, must give the same MOID
		// as reading it alone.
		AttributeList atts = resource.getAttributes(port, new String[] { "Name", "EthPort" }, false);
		assertEquals(resource.getAttribute(port, "EthPort", false), atts.getValue("EthPort"));
		Batch batch = new Batch();
		BatchGet get = batch.getAttributes(multicast, new String[] { "Name", "Port" });
		resource.executeBatch(batch);
		assertEquals(Arrays.asList("video", port), Arrays.asList(((AttributeList) get.getResult()).getValue("Name"),
				((AttributeList) get.getResult()).getValue("Port")));
	}
}
