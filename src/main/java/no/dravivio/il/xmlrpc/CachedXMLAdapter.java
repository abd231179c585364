/*
 * Wraps another XmlRpcAdapter and keeps attribute values it has read in an AttributeValueCache, so
 * repeated reads of the same object need not reach the wrapped adapter. Reads (single gets, multi
 * gets and batches made only of gets) look in the cache first and fill it from the wrapped
 * adapter's answer on a miss. Writes, method invocations, successful non-get batch operations and
 * incoming notifications drop cache entries, either for one object or for all of them. Every other
 * call, such as login, connection, trap and ping handling, goes straight to the wrapped adapter,
 * so that adapter must be set before any call.
 */
package no.dravivio.il.xmlrpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.axxrpc.XRPCConstants;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchGet;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.snmp.TrapListener;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

public class CachedXMLAdapter  implements XmlRpcAdapter, NotificationListener, Observer
{
	/**
	 * The wrapped adapter does the real work, and every call not answered from the cache ends up
	 * here. equals and hashCode are also taken from it, so the wrapper and the wrapped adapter
	 * compare as equal.
	 */
	private XmlRpcAdapter adapter = null;

	/**
	 * Read paths fill this cache, and write paths and notifications clear it.
	 */
	private AttributeValueCache attributeValueCache;

	/**
	 * The constructor builds a new cache for each wrapper, so two wrappers around the same adapter
	 * do not share cached values.
	 */
	public CachedXMLAdapter(String eqType, XmlRpcAdapter adapter)
    {
		this.adapter = adapter;
		
		attributeValueCache = new AttributeValueCache(eqType);
	}
	
	/**
	 * Returns true only when every operation is a get. An empty batch counts as all gets, so
	 * executeBatch then takes the cache path, which returns an empty batch without calling the
	 * wrapped adapter.
	 */
	private boolean batchOnlyGetOperations(XmlBatch batch)
	{
		for (Iterator batchIter = batch.getBatchList().iterator(); batchIter.hasNext();)
		{
			XmlBatchOp op = (XmlBatchOp) batchIter.next();
			// type 1 is a get operation
			if (op.getType() != XRPCConstants.OP_GET)
				return false;
		}
		return true;
	}
	
	/**
	 * Builds the cache key from the class id plus the oid from its first colon onwards. For
	 * clazzId "B" and oid "A:5", the substring is ":5", giving "B:5". For oid "5", which has no
	 * colon, a colon is put in front, also giving "B:5".
	 */
	private String constructOid(String oid, String clazzId)
	{
    	if ((oid != null) && (oid.indexOf(":") >= 0))
    		oid = oid.substring(oid.indexOf(":"));
    	else
    		oid = ":" + oid;
    	oid = clazzId + oid;
    	return oid;
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#executeBatch(no.dravivio.il.axxrpc.batch.XmlBatch)
	 */
	public XmlBatch executeBatch(XmlBatch batch)
	{
		// Only a batch made entirely of gets may be served from the cache, because any other
		// operation has to reach the equipment.
		if (batchOnlyGetOperations(batch))
		{
			XmlBatch cacheBatch = executeCached(batch);
			// Null means at least one get could not be served fully from the cache. The whole
			// batch, including the gets that were found, then goes to the wrapped adapter.
			if (cacheBatch != null)
				return cacheBatch;
		}
		XmlBatch resultBatch = adapter.executeBatch(batch);
		// This cast needs the wrapped adapter to return its batch list as an ArrayList; any other
		// List type throws ClassCastException.
		ArrayList list = (ArrayList) resultBatch.getBatchList();
		for (int i = 0; i < list.size(); i++)
		{
			// A failed operation leaves the cache untouched, so an error result is never stored
			// and never invalidates an entry.
			if (!resultBatch.hasError(i))
			{
				XmlBatchOp op = (XmlBatchOp) list.get(i);
				String oid = op.getOid();
				String clazzId = op.getClazzId();
				// A successful get stores its result map under its class id and oid. Any other
				// successful operation may have changed the object, so its entry is dropped using
				// the key built by constructOid.
				if (op.getType() == XRPCConstants.OP_GET)
				{
					Map<String, Object> res = (Map<String, Object>) op.getResult();
					attributeValueCache.updateCache(op.getClazzId(), op.getOid(), res);
				}
				else
				{
					// An operation with a null oid invalidates nothing.
					if (oid != null)
					{
						oid = constructOid(oid, clazzId);
						attributeValueCache.invalidateCacheElement(oid);
					}
				}
			}
		}
		return resultBatch;
	}
	
	/**
	 * Tries to find all the getAttribute calls in the cache
	 * 
	 * @param batch The batch to check; its get operations receive the cached results.
	 * @return XmlBatch a new batch containing all values from cache or null if not all values were available from cache.
	 */
	private XmlBatch executeCached(XmlBatch batch)
	{
		XmlBatch rc = new XmlBatch();
		Iterator batchIter = batch.getBatchList().iterator();
		while (batchIter.hasNext())
		{
			// This cast holds because executeBatch only calls this method after
			// batchOnlyGetOperations has accepted every operation.
			XmlBatchGet op_get = (XmlBatchGet) batchIter.next();

			String[] attlist = op_get.getAttributeList();
			// A get without an explicit attribute list cannot be checked against the cache, so the
			// whole batch falls back to the wrapped adapter.
			if (attlist == null)
				return null;
			Map cachedAttributes = attributeValueCache.getAttributes(op_get.getClazzId(), 
																						op_get.getOid(), 
																						attlist);
			// One miss is enough to abandon the cache path. Results already set on earlier
			// operations stay on those operation objects.
			if (cachedAttributes == null)
				return null;
			// The result is written into the caller's own operation object, which is then added to
			// the new batch, so the input and the returned batch share these objects.
			op_get.setResult(cachedAttributes);
			rc.getBatchList().add(op_get);
		}
		return rc;
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers)
	{
		return getAttributes(clazzId, oid, oidPattern, oidNumbers, false);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, boolean suppressError)
	{
		return getAttributes(clazzId, oid, oidPattern, oidNumbers, null, suppressError);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[], boolean)
	 */
	public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,  String[] attributes, boolean suppressError)
	{	
		// With a null attribute list, the cache alone decides what counts as a hit. Any non-null
		// map it returns is handed back as is.
		Map<String, Object> cachedValues = attributeValueCache.getAttributes(clazzId, oid, attributes);
		if (cachedValues != null)
			return cachedValues;

		// On a miss the five-argument call is used, so the attribute list is not passed on.
		// Whatever the wrapped adapter returns is cached under the class id and oid, then
		// returned.
		Map<String, Object> neValues = adapter.getAttributes(clazzId, oid,  oidPattern, oidNumbers, suppressError);
		attributeValueCache.updateCache(clazzId, oid,  neValues);
		return neValues;
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getInstances(java.lang.String)
	 */
	public AxxIterator getInstances(String clazzId) throws AttributesOperationException
	{
		return adapter.getInstances(clazzId);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getInstances(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public AxxIterator getInstances(String clazzId, String filter, String filterPtrn, String filterNbrs) throws AttributesOperationException
	{
		return adapter.getInstances(clazzId, filter, filterPtrn, filterNbrs);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getInstances(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public AxxIterator getInstances(String clazzId, String contFromOid, String filter, String filterPtrn, String filterNbrs) throws AttributesOperationException
	{
		return adapter.getInstances(clazzId, contFromOid, filter, filterPtrn, filterNbrs);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getIterator(java.lang.String, java.lang.String, java.lang.String, no.dravivio.common.expr.IWhere, boolean, no.dravivio.mgt.RID)
	 */
	public AxxIterator getIterator(String classId, String ptrn, String nbrs, IWhere where, boolean io, RID rid)
	{
		return adapter.getIterator(classId, ptrn, nbrs, where, io, rid);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#invoke(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	public Object invoke(String clazzId, String oid, String oidPattern, String oidNumbers, String method , Map<String, Object> paramMap) throws AttributesOperationException
	{
		// The entry is dropped before the call, so the next read goes to the wrapped adapter even
		// if invoke throws.
		attributeValueCache.invalidateCacheElement(oid);
		return adapter.invoke( clazzId,  oid,  oidPattern,  oidNumbers,  method,  paramMap);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#multipleGetAttributes(java.lang.String, java.lang.String[], java.lang.String, java.lang.String)
	 */
	public Map<String, Object> multipleGetAttributes(String clazzId, String[] oids, String oidPattern, String oidNumbers)
	{
		// Results are keyed by oid, so a repeated oid yields one entry holding its last result.
		// Each lookup goes through the caching getAttributes with suppressError set to true.
		Map<String, Object> attrList = new HashMap<String, Object>();
		String oid;
		for (int i = 0; i < oids.length; i++)
		{
			oid = oids[i];
			attrList.put(oid, getAttributes(clazzId, oid, oidPattern, oidNumbers, true));
		}
		return attrList;
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#setAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	public Map<String, Object> setAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, Map<String, Object> attrMap) throws AttributesOperationException
	{
		Map<String, Object> rc = adapter.setAttributes(clazzId, oid, oidPattern, oidNumbers, attrMap);
		// Invalidation runs only after the wrapped adapter returns; if setAttributes throws, the
		// cached entry stays.
		attributeValueCache.invalidateCacheElement(oid);
		return rc;
	}
	

	/**
	 * @see no.dravivio.mgt.notification.NotificationListener#handleNotification(no.dravivio.mgt.notification.Notification, java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object handback)
	{
		// A management notification clears the whole cache and is passed to the wrapped adapter
		// with a null handback. Control then continues to the checks below.
		if (notification instanceof NeMgtNotification)
		{
			NeMgtNotification nmn = (NeMgtNotification) notification;
			attributeValueCache.invalidateAllCacheElements();
			adapter.handleNotification(nmn, null);
		}
		// Event notifications clear the whole cache only for the three listed event ids. They
		// return here in every case, so their source is never used to invalidate a single object.
		if (	notification instanceof EventNotification)
		{
			EventNotification neNot = (EventNotification) notification;
			String eventId = neNot.getEventId();
			if (	(eventId.equalsIgnoreCase("2.1.38")) ||
					(eventId.equalsIgnoreCase("2.1.39")) || 
					(eventId.equalsIgnoreCase("2.1.48")))
				attributeValueCache.invalidateAllCacheElements();
			return;
		}
		// Any other notification whose source is a MOID drops only the entry keyed by that
		// object's id string.
		Object notifSource = notification.getSource();
		if (notifSource instanceof MOID)
		{
			String oid = ((MOID)notifSource).getObjectId().toString();
			attributeValueCache.invalidateCacheElement(oid);
		}
		
	}

	/**
	 * @see no.dravivio.mgt.notification.NotificationListener#handleNotifications(java.util.List, java.lang.Object)
	 */
	public void handleNotifications( List<Notification> notifications,  Object handback)
	{
		// Each notification goes through handleNotification in list order, with the same handback.
		Iterator<Notification> iter = notifications.iterator();
		while (iter.hasNext())
		{
			Notification next = iter.next();
			handleNotification(next, handback);
		}
	}

	/**
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg)
	{		
	}

	@Override
	public boolean equals(Object other)
	{
		// Equal to itself and to anything the wrapped adapter considers equal, which includes the
		// wrapped adapter. hashCode uses the adapter's hash, so equal objects share a hash.
		return other == this || adapter.equals(other);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getIp()
	 */
	public String getIp() 
	{
		return adapter.getIp();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getRole()
	 */
	public Integer getRole() 
	{
		return adapter.getRole();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getUser()
	 */
	public String getUser() 
	{
		return adapter.getUser();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return adapter.hashCode();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#connect()
	 */
	public boolean connect() throws Exception {
		return adapter.connect();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#setRootMoid(no.dravivio.mgt.MOID)
	 */
	public void setRootMoid(MOID moid) 
	{
		adapter.setRootMoid(moid);
	}

	public MOID getRootMoid() 
	{
		return adapter.getRootMoid();
	}

	public boolean isConnected() 
	{
		return adapter.isConnected();
	}

	public void login(String user, String passw) throws Exception
	{
		adapter.login(user, passw);
	}

	public void logout()
	{
		adapter.logout();
	}

	public String toString()
	{
		return adapter.toString();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#changePassword(java.lang.String)
	 */
	public void changePassword(String newPassword) 
	{
		adapter.changePassword(newPassword);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#addTrapListener(no.dravivio.il.snmp.TrapListener)
	 */
	public void addTrapListener(TrapListener trapListener) 
	{
		adapter.addTrapListener(trapListener);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#removeTrapListener(no.dravivio.il.snmp.TrapListener)
	 */
	public void removeTrapListener(TrapListener trapListener)
	{
		adapter.removeTrapListener(trapListener);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getUdpPorts()
	 */
	public Set<Integer> getUdpPorts()
	{
		return adapter.getUdpPorts();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#addIpAlias(java.lang.String)
	 */
	public void addIpAlias(String ip)
	{
		adapter.addIpAlias(ip);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#removeIpAlias(java.lang.String)
	 */
	public void removeIpAlias(String ip)
	{
		adapter.removeIpAlias(ip);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getIpAliases()
	 */
	public Set<String> getIpAliases() 
	{
		return adapter.getIpAliases();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#setIpAliases(java.util.Set)
	 */
	public void setIpAliases(Set<String> ipAliases) 
	{
		adapter.setIpAliases(ipAliases);
	}
	
	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#addPingReportListener(no.dravivio.common.netw.PingReportListener)
	 */
	public void addPingReportListener(final PingReportListener pingReportListener)
	{
		adapter.addPingReportListener(pingReportListener);
	}

	/**
	 * @see no.dravivio.common.netw.PingReportListener#handlePingReport(no.dravivio.common.netw.PingReport)
	 */
	public void handlePingReport(PingReport pingReport) 
	{
		adapter.handlePingReport(pingReport);		
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#setAccessHelper(no.dravivio.common.netw.IPAccessHelper)
	 */
	public void setAccessHelper(IPAccessHelper accessHelper)
	{
		adapter.setAccessHelper(accessHelper);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#shutdown()
	 */
	public void shutdown() 
	{
		adapter.shutdown();
	}

	/**
	 * @see no.dravivio.il.xmlrpc.XmlRpcAdapter#getSessionId()
	 */
	public String getSessionId() {
		// Only this method checks for a missing wrapped adapter; with none it returns null instead
		// of throwing.
		if(adapter != null)
			return adapter.getSessionId();
		return null;
	}
}
