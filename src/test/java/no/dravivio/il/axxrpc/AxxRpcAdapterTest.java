/*
 * Runs AxxRpcAdapter against NeStandIn instances on loopback addresses. Before each test an NE is
 * started on IP from DATA. After each test every adapter in the adapters list is shut down and the
 * current ne is stopped, so a test that replaces ne leaves its new one to teardown. Most tests get
 * adapters through login, which registers them for teardown. Helpers build AVLF where clauses,
 * drain iterators four rows at a time and send SNMP v1 traps from a chosen local address. Several
 * tests check that shutdown frees the adapter by comparing it with a fresh getInstance for the
 * same address and type.
 */
package no.dravivio.il.axxrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;
import no.dravivio.il.xmlrpc.MOIDFilterWhere;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.avlf.expr.MFSettings;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;
import no.dravivio.mgt.security.AxxLoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import stubs.ne.NeStandIn;

/**
 * AxxRpcAdapter against NE stand-ins on their own loopback addresses: sessions (J5), operations
 * and batches (J6), instance and row iteration (J7), traps, aliases and pings (J8).
 */
public class AxxRpcAdapterTest {

	/**
	 * Address of the NE started before each test; the protocol 1.2 test starts a second NE on
	 * IP_1_2 with "1.2" as the last start argument.
	 */
	static final String IP = "127.0.0.21";
	static final String IP_1_2 = "127.0.0.22";
	static final String DATA = "stubs/ne-data.txt";

	/**
	 * Reassigned when a test restarts the NE; teardown stops whichever instance is current at that
	 * point.
	 */
	private NeStandIn ne;
	/**
	 * Every adapter added here is shut down in stopNe; one obtained with getInstance and not added
	 * stays open after the test.
	 */
	private List<AxxRpcAdapter> adapters = new ArrayList<AxxRpcAdapter>();

	@Before
	public void startNe() throws Exception {
		// The last argument is null here, where the protocol 1.2 test passes "1.2".
		ne = NeStandIn.start(IP, DATA, null);
	}

	@After
	public void stopNe() {
		// Adapters are shut down before the NE stops, so their sessions end while the NE is still
		// running.
		for (AxxRpcAdapter adapter : adapters) {
			adapter.shutdown();
		}
		ne.stop();
	}

	private AxxRpcAdapter login(String ip, String user, String password) throws Exception {
		// The adapter is registered before login, so it is still shut down in teardown when login
		// throws.
		AxxRpcAdapter adapter = AxxRpcAdapter.getInstance(ip, "eq");
		adapters.add(adapter);
		adapter.login(user, password);
		return adapter;
	}

	@Test
	public void loginGivesRoleAndLogoutEndsTheSession() throws Exception {
		AxxRpcAdapter adapter = login(IP, "guest", "guest123");
		// The guest user of the NE data gets role 4.
		assertEquals(Integer.valueOf(4), adapter.getRole());
		assertTrue(adapter.isConnected());
		adapter.logout();
		assertFalse(adapter.isConnected());
	}

	@Test
	public void lostSessionIsRepairedByANewLogin() throws Exception {
		AxxRpcAdapter adapter = login(IP, "admin", "admin123");
		// Restarting the NE drops the session the adapter holds; the getAttributes below must log
		// in again by itself and still return "port3" for 177:3.
		ne.stop();
		ne = NeStandIn.start(IP, DATA, null);
		assertEquals("port3", adapter.getAttributes("177", "177:3", null, null).get("1"));
	}

	@Test
	public void recommendedInterfaceIsUsedFromTheFirstConnectAndShutdownFreesTheAdapter() throws Exception {
		// No NE runs on this address, so the call only succeeds if the adapter takes the access
		// helper's recommended interface, IP, from its first connect.
		AxxRpcAdapter adapter = AxxRpcAdapter.getInstance("127.0.0.27", "eq");
		adapters.add(adapter);
		// The helper only supplies the address; its other callbacks do nothing.
		adapter.setAccessHelper(new IPAccessHelper() {
			public String getRecommendedInterface() {
				return IP;
			}

			public Vector<String> getConnectedIPs() {
				return new Vector<String>(Collections.singleton(IP));
			}

			public void setConnected(String ip, boolean connected) {
			}

			public void shutdown() {
			}

			public void handlePingReport(PingReport pingReport) {
			}
		});
		adapter.login("admin", "admin123");
		assertEquals("sw-1", adapter.getAttributes("185", "system", null, null).get("1"));
		adapter.shutdown();
		// After shutdown, getInstance for the same address and type gives a different adapter.
		assertNotSame(adapter, AxxRpcAdapter.getInstance("127.0.0.27", "eq"));
	}

	@Test
	public void refusedLoginsGiveTheirReason() throws Exception {
		AxxRpcAdapter adapter = AxxRpcAdapter.getInstance(IP, "eq");
		adapters.add(adapter);
		// Both refusals go to one adapter, so a refused login must leave it ready for the next
		// attempt; each must throw AxxLoginException with the reason code given.
		assertLoginRefused(adapter, "admin", "wrong", 6);
		assertLoginRefused(adapter, "olduser", "old123", 7);
	}

	private void assertLoginRefused(AxxRpcAdapter adapter, String user, String password, int reason) throws Exception {
		try {
			adapter.login(user, password);
			fail("login of " + user + " accepted");
		}
		catch (AxxLoginException e) {
			assertEquals(reason, e.getReason());
		}
	}

	@Test
	public void userViolationBlocksCallsUntilTheNextLogin() throws Exception {
		AxxRpcAdapter adapter = AxxRpcAdapter.getInstance(IP, "eq");
		adapters.add(adapter);
		try {
			// The locked user's login throws a RuntimeException, and the adapter keeps an
			// AxxRpcException with id 20301 as its user validation exception.
			adapter.login("lockeduser", "locked123");
			fail("disabled user logged in");
		}
		catch (RuntimeException e) {
			assertEquals(20301, ((AxxRpcException) adapter.getUserValidationException()).getMsgId());
		}
		try {
			// Until the next login, calls fail with the same message id 20301.
			adapter.getAttributes("185", "system", null, null);
			fail("call not blocked");
		}
		catch (AxxRpcException e) {
			assertEquals(20301, e.getMsgId());
		}
		// A successful login lifts the block, and reads work again.
		adapter.login("admin", "admin123");
		assertEquals("sw-1", adapter.getAttributes("185", "system", null, null).get("1"));
	}

	@Test
	public void operationsReachTheNe() throws Exception {
		AxxRpcAdapter adapter = login(IP, "admin", "admin123");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("1", "uplink");
		adapter.setAttributes("177", "177:2", null, null, values);
		// The result maps each oid to its attribute map; the missing 177:9 gives an empty map
		// rather than an error, unlike the setAttributes below.
		Map<String, Object> multi = adapter.multipleGetAttributes("177", new String[] { "177:2", "177:9" }, null, null);
		assertEquals("uplink", ((Map) multi.get("177:2")).get("1"));
		assertTrue(((Map) multi.get("177:9")).isEmpty());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("1", 3);
		// The result of setAdmin holds the target's XmlRpcOID under "0", and the NE then stores
		// attribute 14 of 86:2 as the string "3".
		Map result = (Map) adapter.invoke("86", "86:2", null, null, "setAdmin", params);
		assertEquals(new XmlRpcOID("86", "86:2", null, null), result.get("0"));
		assertEquals("3", ne.getInstances("86").get("2").get("14"));

		try {
			adapter.setAttributes("177", "177:9", null, null, values);
			fail("set of a missing instance accepted");
		}
		catch (AxxRpcException e) {
			assertEquals(20010, e.getMsgId());
		}
	}

	@Test
	public void largeBatchIsSentInChunksAndAnsweredInOrder() throws Exception {
		AxxRpcAdapter adapter = login(IP, "admin", "admin123");
		XmlBatch batch = new XmlBatch();
		// 250 reads cycle through 177:1 to 177:4, so result i must be "port" + (i % 4 + 1); for
		// example i = 249 gives port2.
		for (int i = 0; i < 250; i++) {
			batch.getAttributes("177", "177:" + (i % 4 + 1), null, null);
		}
		XmlBatch result = adapter.executeBatch(batch);
		assertEquals(250, result.size());
		for (int i = 0; i < 250; i++) {
			assertEquals("port" + (i % 4 + 1), ((Map) result.getResult(i)).get("1"));
		}
	}

	@Test
	public void instancesAreListedOverAllPages() throws Exception {
		// With pages of two, the six 177 instances take three pages, while all() asks for four
		// rows at a time, so pages and chunks do not line up.
		ne.setPageSize(2);
		AxxRpcAdapter adapter = login(IP, "admin", "admin123");
		assertEquals("[177:1, 177:2, 177:3, 177:4, 177:5, 177:6]", all(adapter.getInstances("177")).toString());
		// The index filter "10.*" keeps only 206 instances whose index begins with 10.
		assertEquals("[206:10.1, 206:10.2]", all(adapter.getInstances("206", "10.*", null, null)).toString());
		// The pattern "i.ba" splits the index into an integer and a byte part; "*" leaves the
		// first part open.
		assertEquals("[174:1.01005e000001]", all(adapter.getInstances("174", "*.01005e000001", "i.ba", null)).toString());
		// A filter that matches nothing gives an iterator with no rows, not an error.
		assertTrue(all(adapter.getInstances("205", "99", null, null)).isEmpty());
	}

	@Test
	public void rowsAreIteratedWithFiltersWithProtocol_1_3() throws Exception {
		ne.setPageSize(2);
		// Against the default NE, the adapter must pick GetM2Iterator for row iteration.
		assertIteratorFilters(login(IP, "admin", "admin123"), GetM2Iterator.class);
	}

	@Test
	public void rowsAreIteratedWithFiltersWithProtocol_1_2() throws Exception {
		NeStandIn ne12 = NeStandIn.start(IP_1_2, DATA, "1.2");
		try {
			ne12.setPageSize(2);
			AxxRpcAdapter adapter = login(IP_1_2, "admin", "admin123");
			assertIteratorFilters(adapter, MultiGetIterator_1_2.class);
			// an op that protocol 1.2 does not have is left out, and the ops after it keep their answers
			XmlBatch batch = new XmlBatch();
			// The first op, getMany2, is index 0; results 1 and 2 must still be the reads of 177:1
			// and 177:2.
			batch.getMany2("177", null, null, null, null, null);
			batch.getAttributes("177", "177:1", null, null);
			batch.getAttributes("177", "177:2", null, null);
			XmlBatch result = adapter.executeBatch(batch);
			assertEquals("port1", ((Map) result.getResult(1)).get("1"));
			assertEquals("port2", ((Map) result.getResult(2)).get("1"));
		}
		finally {
			ne12.stop();
		}
	}

	private void assertIteratorFilters(AxxRpcAdapter adapter, Class<?> iteratorClass) {
		// The iterator class returned depends on the protocol of the NE; the caller passes the
		// expected one.
		AxxIterator rows = adapter.getIterator("177", null, null, null, false, null);
		assertEquals(iteratorClass, rows.getClass());
		assertEquals("[177:1, 177:2, 177:3, 177:4, 177:5, 177:6]", ids(rows, "0").toString());
		// One attribute/value pair gives an AND where: operator type 1 on attribute 12 with value
		// 1 selects 177:4 and 177:5.
		assertEquals("[177:4, 177:5]", ids(adapter.getIterator("177", null, null, where(null, 1, "12", 1), false, null), "0").toString());
		// Two pairs switch the where to OR: attribute 12 with value 3 or value 1, both with
		// operator type 1, under index filter "*", giving four rows.
		assertEquals("[177:1, 177:2, 177:4, 177:5]", ids(adapter.getIterator("177", null, null, where("*", 1, "12", 3, "12", 1), false, null), "0").toString());
		MFSettings port = new MFSettings(null, null, "1");
		port.setClassId("177");
		// The value is an MFSettings for class 177, used with operator type 10 on attribute 3 of
		// class 206; only 206:10.1 passes.
		assertEquals("[206:10.1]", ids(adapter.getIterator("206", null, null, where(null, 10, "3", port), false, null), "0").toString());
		// With the flag true, rows carry their id under "Id" instead of "0".
		assertEquals("[206:10.1, 206:10.2]", ids(adapter.getIterator("206", null, null, new MOIDFilterWhere("10.*"), true, null), "Id").toString());
	}

	/** A where of one expression per operator, combined by AND (one operator) or OR. */
	private ManagedResourceWhere where(String indexFilter, int opType, Object... idAndValues) {
		// idAndValues alternates an attribute id, which must be a String, and its value; each pair
		// becomes its own single-operator expression.
		ManagedResourceWhere where = new ManagedResourceWhere();
		where.setIndexFilter(indexFilter);
		where.setAVLFExpressionType(idAndValues.length > 2 ? ManagedResourceWhere.AVLF_OR : ManagedResourceWhere.AVLF_AND);
		for (int i = 0; i < idAndValues.length; i += 2) {
			AVLFExpression exp = new AVLFExpression(1);
			exp.add(new AVLFOperator(opType, (String) idAndValues[i], idAndValues[i + 1]));
			where.addAVLFExpression(exp);
		}
		return where;
	}

	/**
	 * Keeps calling next_n(4) while hasNext holds, so the last call may return fewer than four
	 * rows.
	 */
	private List<Object> all(AxxIterator iter) {
		List<Object> all = new ArrayList<Object>();
		while (iter.hasNext()) {
			for (Object o : iter.next_n(4)) {
				all.add(o);
			}
		}
		return all;
	}

	/**
	 * Picks one value per row: key "0" holds the oid in plain rows, "Id" when the iterator was
	 * asked for it.
	 */
	private List<Object> ids(AxxIterator iter, String key) {
		List<Object> ids = new ArrayList<Object>();
		for (Object row : all(iter)) {
			ids.add(((Map) row).get(key));
		}
		return ids;
	}

	@Test
	public void trapsFromTheNeAndItsAliasesReachTheListeners() throws Exception {
		AxxRpcAdapter adapter = login(IP, "admin", "admin123");
		// Holds up to four events; add throws IllegalStateException when the queue is full.
		BlockingQueue<TrapEvent> traps = new ArrayBlockingQueue<TrapEvent>(4);
		TrapListener other = listener(new ArrayBlockingQueue<TrapEvent>(4));
		adapter.addTrapListener(listener(traps));
		adapter.addTrapListener(other);
		// The listener is removed before any trap is sent, so only the traps queue may receive
		// events.
		adapter.removeTrapListener(other);
		adapter.addIpAlias("127.0.0.23");
		sendTrap(IP, "1.3.6.1.4.1.4711", 7);
		sendTrap("127.0.0.23", "1.3.6.1.4.1.4711", 8);
		sendTrap("127.0.0.24", "1.3.6.1.4.1.4711", 9);
		// Variables come back in PDU order: oids as strings, the Integer32 as the int 42 and the
		// OctetString as "alarm".
		TrapEvent.Trap trap = traps.poll(5, TimeUnit.SECONDS).getTrap();
		assertEquals("1.3.6.1.4.1.4711", trap.getEnterprise());
		assertEquals(7, trap.getSpecificTrapType());
		assertEquals("1.3.6.1.4.1.4711.1.0", trap.getVariableOids()[0]);
		assertEquals(42, trap.getVariableValues()[0]);
		assertEquals("alarm", trap.getVariableValues()[1]);
		assertEquals(8, traps.poll(5, TimeUnit.SECONDS).getTrap().getSpecificTrapType());
		adapter.shutdown();
		// After shutdown, no trap from IP may reach the listener within 500 ms.
		sendTrap(IP, "1.3.6.1.4.1.4711", 10);
		assertEquals(null, traps.poll(500, TimeUnit.MILLISECONDS));
	}

	private TrapListener listener(final BlockingQueue<TrapEvent> traps) {
		return new TrapListener() {
			public void trapReceived(TrapEvent e) {
				traps.add(e);
			}

			public void trapsReceived(List list) {
			}

			public void connectionMgtChange(ConnectionMgtEvent evt) {
			}
		};
	}

	/** A v1 trap of the enterprise from the address to the trap port of the profile. */
	public static void sendTrap(String fromIp, String enterprise, int specific) throws Exception {
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(fromIp + "/0")));
		try {
			PDUv1 pdu = new PDUv1();
			pdu.setType(PDU.V1TRAP);
			pdu.setEnterprise(new OID(enterprise));
			pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			pdu.setSpecificTrap(specific);
			pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.4711.1.0"), new Integer32(42)));
			pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.4711.2.0"), new OctetString("alarm")));
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/10162"), new OctetString("public"));
			target.setVersion(SnmpConstants.version1);
			snmp.send(pdu, target);
		}
		finally {
			// Closing in finally frees the UDP socket even when send throws.
			snmp.close();
		}
	}

	@Test
	public void aliasesOtherThanTheOwnAddressArePingedUntilShutdown() throws Exception {
		AxxRpcAdapter adapter = login(IP, "admin", "admin123");
		final BlockingQueue<String> reports = new ArrayBlockingQueue<String>(16);
		// Each report is queued as "ip reachable".
		adapter.addPingReportListener(r -> reports.add(r.getIp() + " " + r.isReachable()));
		// The short interval is set in the current profile before any alias exists, so the pinger
		// it starts uses it.
		ApplicationRunner.getCurrentProfile().getProperties().setProperty("ResponsePinger.interval", "50");
		adapter.addIpAlias(IP);
		adapter.addIpAlias("127.0.0.25");
		assertEquals("127.0.0.25 false", reports.poll(5, TimeUnit.SECONDS));
		assertEquals("127.0.0.25 false", reports.poll(5, TimeUnit.SECONDS));
		adapter.shutdown();
		// The sleep lets a ping already under way report, clear drops that report, and then no
		// report may arrive for 300 ms.
		Thread.sleep(100);
		reports.clear();
		assertEquals(null, reports.poll(300, TimeUnit.MILLISECONDS));
		assertNotSame(adapter, AxxRpcAdapter.getInstance(IP, "eq"));
	}
}
