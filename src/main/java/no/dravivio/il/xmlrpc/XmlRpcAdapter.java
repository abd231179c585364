/*
 * Declares what a client uses to work with equipment over XML-RPC: session handling, reading,
 * writing and invoking on managed objects, batches, trap and ping listeners, and IP aliases.
 * Because it extends PingReportListener and NotificationListener, every implementation also
 * receives ping reports and notifications. CachedXMLAdapter implements it by wrapping another
 * implementation and putting a cache in front of the read calls.
 */
package no.dravivio.il.xmlrpc;

import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.snmp.TrapListener;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NotificationListener;

public interface XmlRpcAdapter extends PingReportListener, NotificationListener
{
	// Define the different user roles
	public static final int ROLE_SYSADMIN = 1;
	/**
	 * The role codes run from 1 to 4. getRole returns an Integer, so unlike these int constants
	 * its result may be null.
	 */
	public static final int ROLE_NETWADMIN = 2;
	public static final int ROLE_OPERATOR = 3;
	public static final int ROLE_GUEST = 4;
	
	public void setRootMoid(MOID moid);
	public MOID getRootMoid();

	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers);
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, boolean suppressError);
	/**
	 * In CachedXMLAdapter the attribute list only narrows the cache lookup. On a miss the wrapper
	 * calls the five-argument form, which takes no attribute list.
	 */
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, String[] attributes, boolean suppressError);
	/**
	 * The returned map is keyed by oid. In CachedXMLAdapter each value is the attribute map read
	 * for that oid with errors suppressed.
	 */
	public Map<String, Object> multipleGetAttributes(String clazzId, String[] oids, String oidPattern, String oidNumbers);
	public AxxIterator getInstances(String clazzId) throws AttributesOperationException;
	public AxxIterator getInstances(String clazzId, String filter, String filterPtrn, String filterNbrs) throws AttributesOperationException;
	public AxxIterator getInstances(String clazzId, String contFromOid, String filter, String filterPtrn, String filterNbrs) throws AttributesOperationException;
	public AxxIterator getIterator(String classId, String ptrn, String nbrs, IWhere where, boolean io, RID rid);
	
	public Map<String, Object> setAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, Map<String, Object> attrMap) throws AttributesOperationException;
	public Object invoke(String clazzId, String oid, String oidPattern, String oidNumbers, String method , Map<String, Object> paramMap) throws AttributesOperationException;
	/**
	 * CachedXMLAdapter casts the returned batch list to ArrayList and reads it by index together
	 * with hasError. An implementation wrapped by it must therefore return its list as an
	 * ArrayList.
	 */
	public XmlBatch executeBatch(XmlBatch batch);
	public boolean isConnected();
	public void login(String user, String passw) throws Exception;
	public void logout();
	
	public String getIp();
	public String getUser();
	public Integer getRole();
	public void changePassword(String newPassword);
	public boolean connect() throws Exception;	
	public void addTrapListener(TrapListener trapListener);	
	public void removeTrapListener(TrapListener trapListener);
	
	// Network Interface API
	public Set<Integer> getUdpPorts();	
	public void addIpAlias(final String ip);	
	public void removeIpAlias(final String ip);	
	public Set<String> getIpAliases();	
	public void setIpAliases(Set<String> ipAliases);	
	
	// PingReporting
	public void handlePingReport(final PingReport pingReport);	
	public void addPingReportListener(final PingReportListener pingReportListener);	
	public void setAccessHelper(IPAccessHelper accessHelper);
	public void shutdown();
	public String getSessionId();
}
