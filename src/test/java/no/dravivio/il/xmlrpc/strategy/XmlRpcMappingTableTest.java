/*
 * Exercises XmlRpcMappingTable, the "xmlrpc" mapping of type AXXSW taken from the ConfigManager's
 * type manager. It runs against a NeStandIn through one AxxRpcAdapter logged in for the whole
 * class. MOIDs use RID "ne1" rather than the address, and the NE reached is the adapter's. Tests
 * cover lookups by class id and bean name, reads and writes of plain attributes, links that give
 * MOIDs, values found without the NE, and attributes and operations that call NE methods.
 */
package no.dravivio.il.xmlrpc.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.il.axxrpc.AxxRpcAdapter;
import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.xml.XmlRpcMappingLoader;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MappingTransformer;
import no.dravivio.mgt.MappingTransformerEntry;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ne.NeStandIn;

/**
 * The "xmlrpc" mapping of the NE type as its type manager loads it (J9), and each strategy's
 * get, set, getValueOrId and getAttributeId against an NE stand-in (J10).
 */
public class XmlRpcMappingTableTest {

	static final String IP = "127.0.0.26";
	static final String NS = "no.dravivio.im.axxsw.";
	static final RID RID = new RID("ne1");

	private static NeStandIn ne;
	private static AxxRpcAdapter adapter;
	private static XmlRpcMappingTable table;

	@BeforeClass
	public static void start() throws Exception {
		ne = NeStandIn.start(IP, "stubs/ne-data.txt", null);
		adapter = AxxRpcAdapter.getInstance(IP, "AXXSW");
		// The login must succeed before any table call that reads from or writes to the NE.
		adapter.login("admin", "admin123");
		table = (XmlRpcMappingTable) ConfigManager.Default.lookup().getTypeManager("xmlrpc").getContainer("AXXSW", true);
	}

	@AfterClass
	public static void stop() {
		adapter.shutdown();
		ne.stop();
	}

	private static MOID moid(String bean, String oid) {
		return new MOID(NS + bean, oid, RID);
	}

	@Test
	public void mappingFileIsLoaded() {
		assertEquals("174", table.getClassId(NS + "StaticMulticast"));
		assertEquals(NS + "VlanPort", table.getClassName("206"));
		assertEquals("eqroot", table.getTmnId(NS + "NE"));
		assertEquals("i.ba", table.getOidPattern(NS + "StaticMulticast"));
		assertEquals("2.4", table.getOidNumbers(NS + "Queue"));
		// getAttributeId takes the MOID, so one name can map to different ids per bean: Speed is
		// 26 on a LanPort and 21 on a WanPort.
		assertEquals("26", table.getAttributeId(moid("LanPort", "86:1"), "Speed", false, adapter));
		assertEquals("Duration_Seconds", table.getAttributeType(moid("NE", "eqroot"), "Uptime"));
		assertEquals("setAdmin", table.getBeanMapping(NS + "LanPort").getOperationEntry("SetAdminStatus").getOperationId());
		assertEquals("21", table.getAttributeId(moid("WanPort", "208:5"), "Speed", false, adapter));
		// A class id gives the very same bean mapping object as its bean name.
		assertSame(table.getBeanMapping(NS + "LanPort"), table.get("86"));
	}

	@Test
	public void simpleValuesAreReadAndWritten() throws Exception {
		MOID root = moid("NE", "eqroot");
		assertEquals("sw-1", table.get(root, "Name", false, adapter));
		// Location is written to the NE and read back from it.
		table.set(root, "Location", adapter, "Rack 4");
		assertEquals("Rack 4", table.get(root, "Location", false, adapter));
		// At this level a Mac is raw hex text; the resource turns it into a MacAddress.
		assertEquals("0011220a0005", table.get(moid("WanPort", "208:5"), "Mac", false, adapter));
		// getValueOrId gives type 1 with the attribute id when the NE must supply the value. It
		// gives type 0 with the value itself when the value is known locally, as with VlanNumber
		// below.
		assertEquals(1, table.getValueOrId(root, "Name", false, adapter).getType());
		assertEquals("1", table.getValueOrId(root, "Name", false, adapter).getValue());
		// An unmapped name gives null rather than an exception.
		assertNull(table.get(root, "NoSuchAttribute", false, adapter));
	}

	/** A transformer whose entry shows the fields it was built from. */
	public static class FieldsTransformer implements MappingTransformer {
		/**
		 * fields is kept and printed by toString, so the test can see what the loader passed in.
		 */
		public MappingTransformerEntry createEntry(String attribute, final Map fields) {
			return new MappingTransformerEntry() {
				public MappingTransformer getTransformer() {
					return null;
				}

				public String toString() {
					return fields.toString();
				}
			};
		}

		/**
		 * Passes the attributes through unchanged.
		 */
		public AttributeList transform(MappingTransformerEntry entry, AttributeList attributes) {
			return attributes;
		}
	}

	@Test
	public void transformerEntryHasItsChildTags() {
		XmlRpcMappingTable t = new XmlRpcMappingTable();
		// Bean B has two transformer tags: the first has a child transformer tag with value v, and
		// the second has none.
		new XmlRpcMappingLoader().load(new ByteArrayInputStream(("<mapping><transformerdef name=\"F\" class=\"" + FieldsTransformer.class.getName()
				+ "\"/><mbean name=\"B\" classId=\"1\"><transformer name=\"F\"><transformer value=\"v\"/></transformer>"
				+ "<transformer name=\"F\"/></mbean></mapping>").getBytes()), t);
		// A child tag becomes a map entry keyed by its tag name and holding its attributes. The
		// childless tag gives an empty map, and the entries keep document order.
		assertEquals("[{transformer={value=v}}, {}]", t.getBeanMapping("B").getTransformerEntries().toString());
	}

	@Test
	public void scalarLinksAndBuiltMoids() {
		// Port of a StaticMulticast resolves to an XmlRpcOID of SwitchPort 177:1; for 174:2 no
		// port is found, and null comes back.
		assertEquals(new XmlRpcOID("177", "177:1", null, null), table.get(moid("StaticMulticast", "174:1.01005e000001"), "Port", false, adapter));
		assertNull(table.get(moid("StaticMulticast", "174:2.01005e000002"), "Port", false, adapter));
		// The Vlan of a VlanPort is built from the index prefix: 206:10.2 gives the Vlan MOID with
		// id "Vlan.206:10".
		assertEquals(moid("Vlan", "Vlan.206:10"), table.get(moid("VlanPort", "206:10.2"), "Vlan", false, adapter));
		// the strict filter of VLAN 1 keeps no port of VLAN 10
		assertFalse(new ComplexStrictFilterTableStrategy().new StrictFilter("1").evaluate(new MoAttributeList(moid("VlanPort", "206:10.2"))));
	}

	@Test
	public void valuesKnownWithoutTheNe() throws Exception {
		MOID root = moid("NE", "eqroot");
		// VlanNumber is the index prefix, so 206:20.3 gives 20 and 206:10.1 gives 10, as a local
		// type 0 value.
		assertEquals(20, table.get(moid("VlanPort", "206:20.3"), "VlanNumber", false, adapter));
		assertEquals(new SimpleDateFormat("yyyy MM dd HH:mm:ss").parse("2020 01 01 00:00:00"), table.get(root, "InstallDate", false, adapter));
		ValueOrId local = table.getValueOrId(moid("VlanPort", "206:10.1"), "VlanNumber", false, adapter);
		assertEquals(0, local.getType());
		assertEquals(10, local.getValue());
		// ManagerIP and User come from the adapter's session: its address and the login name.
		assertEquals(IP, table.get(root, "ManagerIP", false, adapter));
		assertEquals("admin", table.get(root, "User", false, adapter));
		assertEquals(1, table.get(root, "Role", false, adapter));
	}

	@Test
	public void invokeStyleAttributeAndOperations() throws Exception {
		MOID lan2 = moid("LanPort", "86:2");
		// Reset is an invoke-style attribute, marked CUSTOM_SINGLE instead of a numeric id.
		assertEquals("CUSTOM_SINGLE", table.getAttributeId(lan2, "Reset", false, adapter));
		table.set(lan2, "Reset", adapter, 1);
		try {
			// For value 7 the NE answers with error 20011. A text value is refused as an
			// AttributeOperationException instead.
			table.set(lan2, "Reset", adapter, 7);
			fail("unknown method accepted");
		}
		catch (AxxRpcException e) {
			assertEquals(20011, e.getMsgId());
		}
		try {
			table.set(lan2, "Reset", adapter, "1");
			fail("a text accepted");
		}
		catch (AttributeOperationException e) {
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("1", 3);
		// invoke takes the MOID and the parameter map; SetAdminStatus leaves parameter 1 in
		// attribute 14 of the port.
		table.getBeanMapping(NS + "LanPort").getOperationEntry("SetAdminStatus").invoke(new Object[] { lan2, params }, adapter);
		assertEquals("3", ne.getInstances("86").get("2").get("14"));
		params.put("1", 70);
		// SetWeight leaves parameter 1 in attribute 2 of Queue 210:1.2.
		table.getBeanMapping(NS + "Queue").getOperationEntry("SetWeight").invoke(new Object[] { moid("Queue", "210:1.2"), params }, adapter);
		assertEquals("70", ne.getInstances("210").get("1.2").get("2"));
		// invoke leaves the caller's map as it was.
		assertEquals(Collections.singletonMap("1", 70), params);
	}
}
