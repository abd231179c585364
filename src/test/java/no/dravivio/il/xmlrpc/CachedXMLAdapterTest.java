/*
 * Before each test, builds ContextCachedAdapter over CachedXMLAdapter over AxxRpcAdapter, sets a
 * root MOID with RID ne30 and logs in through the chain. After each test, the cache context is
 * closed, the adapter shut down and the NE stopped once. Tests stop the NE partway through, and
 * reads that still succeed prove they came from a cache.
 */
package no.dravivio.il.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.axxrpc.AxxRpcAdapter;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.contextcache.ContextCache;
import no.dravivio.il.contextcache.ContextCachedAdapter;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.context.CacheContext;
import no.dravivio.mgt.context.CacheContextInfo;
import no.dravivio.mgt.query.avlf.AVLFExpression;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ne.NeStandIn;

/**
 * J16 through the adapter chain XmlRpcResource.connect builds (ContextCachedAdapter over
 * CachedXMLAdapter over AxxRpcAdapter) against an NE stand-in of type AXXSW, whose cacheconfig
 * caches class 177 (switch ports) and not class 86 (LAN ports). Stopping the NE shows which
 * reads are answered from a cache.
 */
public class CachedXMLAdapterTest {

	static final String IP = "127.0.0.30";

	private NeStandIn ne;
	/**
	 * Lets a test stop the NE itself without teardown stopping it a second time.
	 */
	private boolean neRunning;
	private AxxRpcAdapter real;
	private XmlRpcAdapter chain;

	@Before
	public void connect() throws Exception {
		ne = NeStandIn.start(IP, "stubs/ne-data.txt", null);
		neRunning = true;
		real = AxxRpcAdapter.getInstance(IP, "AXXSW");
		chain = new ContextCachedAdapter(new CachedXMLAdapter("AXXSW", real));
		chain.setRootMoid(new MOID("no.dravivio.im.axxsw.NE", "eqroot", new RID("ne30")));
		// The real adapter connects first; the login then goes through the chain.
		real.connect();
		chain.login("admin", "admin123");
	}

	@After
	public void stop() {
		CacheContext.close();
		real.shutdown();
		stopNe();
	}

	private void stopNe() {
		if (neRunning) {
			ne.stop();
			neRunning = false;
		}
	}

	private Object read(String classId, String oid, String attId) {
		// Asks for one attribute and returns it; the last argument is false.
		return chain.getAttributes(classId, oid, null, null, new String[] {attId}, false).get(attId);
	}

	private void assertNeUnreachable(String classId, String oid, String attId) {
		try {
			read(classId, oid, attId);
			fail("read of " + oid + " answered with the NE stopped");
		}
		catch (EquipmentCommunicationException expected) {
			// the NE is gone
		}
	}

	@Test
	public void cachedClassIsReadFromTheCacheAndAgainAfterASet() {
		assertEquals("port1", read("177", "177:1", "1"));

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("1", "uplink");
		// The set goes through to the NE, and the read after it returns the new value.
		chain.setAttributes("177", "177:1", null, null, values);
		assertEquals("uplink", ne.getInstances("177").get("1").get("1"));
		assertEquals("uplink", read("177", "177:1", "1"));
		assertEquals("2", String.valueOf(read("86", "86:1", "14")));

		// With the NE stopped, class 177 is still read from the cache, while class 86 fails.
		stopNe();
		assertEquals("uplink", read("177", "177:1", "1"));
		assertNeUnreachable("86", "86:1", "14");
	}

	@Test
	public void contextCacheAnswersReadsOfAClassInsideTheContext() {
		// Only getEquipmentType is used, mapping ne30 to AXXSW; any other call throws and fails
		// the test.
		ManagementServer ms = new ManagementServer() {
			public String getEquipmentType(RID rid) {
				return rid.equals(new RID("ne30")) ? "AXXSW" : null;
			}

			public Object getAttribute(MOID moid, String attribute) {
				throw new UnsupportedOperationException();
			}

			public Object invoke(MOID moid, String operation, Object[] args, String[] signature) {
				throw new UnsupportedOperationException();
			}

			public MOIDList queryMBeans(MOID pattern) {
				throw new UnsupportedOperationException();
			}

			public MBeanInfo getMBeanInfo(MOID moid) {
				throw new UnsupportedOperationException();
			}

			public void create(MOID moid, Object[] params, String[] signature) {
				throw new UnsupportedOperationException();
			}
		};
		XmlBatch create = new XmlBatch();
		create.create("205", Collections.<String, Object>singletonMap("1", "voice"), null);
		// The VLAN is created through the real adapter, below both caches.
		real.executeBatch(create);
		// The previous registration is restored in finally; when there was none, ms stays
		// registered.
		Object before = ServiceLocator.getInstance().lookup("ManagementServer", false);
		ServiceLocator.getInstance().register("ManagementServer", ms);
		try {
			CacheContextInfo info = CacheContext.open("realign", chain.getRootMoid());
			// the first read in the context reads all of class 86 into the context's cache
			assertEquals("2", String.valueOf(read("86", "86:1", "14")));
			assertTrue(info.get(ContextCache.class.getName()) instanceof ContextCache);
			assertEquals("AXXSW", info.get("EQTYPE"));
			Map<String, Object> multicast = chain.getAttributes("174", "174:1.01005e000001", "i.ba", null, new String[] {"1"}, false);
			assertEquals("video", multicast.get("1"));
			// a VLAN port by its port number, the VLAN number coming from the oid numbers
			assertEquals("2", String.valueOf(chain.getAttributes("206", "2", "i.i", "10.0", null, false).get("4")));
			// the VLAN made without a VLAN id does not pass VlanId=10
			XmlRpcWhere where = new XmlRpcWhere();
			AVLFExpression exp = new AVLFExpression(1);
			exp.addEquals("2", 10);
			where.addAVLFExpression(exp);
			// Of the VLANs, one passes VlanId=10.
			assertEquals(1, chain.getIterator("205", null, null, where, true, null).next_n(10).length);

			stopNe();
			// With the NE stopped, 86:3 is still read from the context cache filled by the first
			// read.
			assertEquals("1", String.valueOf(read("86", "86:3", "14")));

			CacheContext.close();
			// Closing the context drops its cache, so the same read now has to reach the NE and
			// fails.
			assertNeUnreachable("86", "86:3", "14");
		}
		finally {
			if (before != null) {
				ServiceLocator.getInstance().register("ManagementServer", before);
			}
		}
	}
}
