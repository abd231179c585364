/*
 * Wraps another XmlRpcAdapter and answers read calls from a ContextCache whenever
 * CacheContext.getContext() returns a context for the current call and caching is enabled in the
 * profile; in every other case the call goes straight to the wrapped adapter. The cache is created
 * on first use and stored inside the CacheContextInfo, so later calls made under the same context
 * reuse it. Calls that change state (invoke, setAttributes, setRootMoid) are never cached: inside
 * an active context they only log a message and are then forwarded. Connection, login, listener,
 * alias and notification methods always forward unchanged.
 */
package no.dravivio.il.contextcache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.snmp.TrapListener;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.context.CacheContext;
import no.dravivio.mgt.context.CacheContextInfo;
import no.dravivio.mgt.notification.Notification;

/**
 * Class to handle context level caching of XmlRpcAdapter.
 */
public class ContextCachedAdapter implements  XmlRpcAdapter {
  /**
   * Receives every call that is not answered from a cache, and is also handed to each ContextCache
   * that getCache creates.
   */
  private XmlRpcAdapter passThru;
  private Logger log = Logger.getLogger();
  /**
   * Set once in the constructor. When false, every method acts as a plain pass-through, even
   * inside a cache context.
   */
  private boolean enable = true;
  
  public ContextCachedAdapter(XmlRpcAdapter passThru) {
    this.passThru = passThru;
    // Only the exact, case-sensitive value "disabled" turns caching off; any other value leaves it
    // on.
    String val = ApplicationRunner.getCurrentProfile().getProperty("ContextCache", "enabled");
    if ("disabled".equals(val)) {  
      log.info("ContextCache is disabled in current profile.");
      enable = false;
    }
  }
  
  /**
   * Returns the ContextCache stored in the given context, or creates and stores one on first use.
   * Locking on info makes the lookup and the store one step for concurrent callers of this method,
   * so two threads sharing a context cannot each create a cache and have one overwrite the other.
   */
  private ContextCache getCache(CacheContextInfo info) {
    ContextCache res = null;
    
    synchronized(info) {
      Object cached = info.get(ContextCache.class.getName());
      // instanceof is also false for null, so a missing entry, or a value of another type under
      // the same key, is replaced by a new cache.
      if (cached instanceof ContextCache) {
        res = (ContextCache) cached;
      }
      else {
        if(log.isDebugEnabled()) {
          log.debug("Cache for info=" + info + " did not exist. Creating.");
        }
        res = new ContextCache(info, passThru);
        // Stored under the fully qualified class name, which is the same key read above.
        info.set(ContextCache.class.getName(), res);
      }
    }
    
    return res;
  }

  @Override
  public void addIpAlias(String ip) {
    passThru.addIpAlias(ip);
  }

  @Override
  public void addPingReportListener(PingReportListener pingReportListener) {
    passThru.addPingReportListener(pingReportListener);
  }

  @Override
  public void addTrapListener(TrapListener trapListener) {
    passThru.addTrapListener(trapListener);
  }


  @Override
  public void changePassword(String newPassword) {
    passThru.changePassword(newPassword);
  }

  @Override
  public boolean connect() throws Exception {
    return passThru.connect();
  }

  @Override
  public XmlBatch executeBatch(XmlBatch batch) {
    XmlBatch res = null;
    CacheContextInfo info;
    
    // The context is read again on every call, so whether a call is cached depends on the context
    // active at that moment. When info is null or caching is disabled, the batch goes unchanged to
    // the wrapped adapter.
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).executeBatch(batch);
    } 
    else {
      res = passThru.executeBatch(batch);
    }
    
    return res;
  }

  @Override
  public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers) {
    Map<String, Object> res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getAttributes(clazzId, oid, oidPattern, oidNumbers);
    }
    else {
      res = passThru.getAttributes(clazzId, oid, oidPattern, oidNumbers);
    }
    
    return res;
  }

  @Override
  public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, boolean suppressError) {
    Map<String, Object> res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getAttributes(clazzId, oid, oidPattern, oidNumbers, suppressError);
    }
    else {
      res = passThru.getAttributes(clazzId, oid, oidPattern, oidNumbers, suppressError);
    }
    
    return res;
  }

  @Override
  public Map<String, Object> getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, String[] attributes, boolean suppressError) {
    Map<String, Object> res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getAttributes(clazzId, oid, oidPattern, oidNumbers, attributes, suppressError);
    }
    else {
      res = passThru.getAttributes(clazzId, oid, oidPattern, oidNumbers, attributes, suppressError);
    }
    
    return res;
  }

  @Override
  public AxxIterator getInstances(String clazzId) throws AttributesOperationException {
    AxxIterator res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getInstances(clazzId);
    }
    else {
      res = passThru.getInstances(clazzId);
    }
    
    return res;
  }

  @Override
  public AxxIterator getInstances(String clazzId, String filter, String filterPtrn, String filterNbrs) throws AttributesOperationException {
    AxxIterator res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getInstances(clazzId, filter, filterPtrn, filterNbrs);
    }
    else {
      res = passThru.getInstances(clazzId, filter, filterPtrn, filterNbrs);
    }
    
    return res;
  }

  @Override
  public AxxIterator getInstances(String clazzId, String contFromOid, String filter, String filterPtrn, String filterNbrs) throws AttributesOperationException {
    AxxIterator res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getInstances(clazzId, contFromOid, filter, filterPtrn, filterNbrs);
    }
    else {
      res = passThru.getInstances(clazzId, contFromOid, filter, filterPtrn, filterNbrs);
    }
    
    return res;
  }

  @Override
  public String getIp() {
    return passThru.getIp();
  }

  @Override
  public Set<String> getIpAliases() {
    return passThru.getIpAliases();
  }

  @Override
  public AxxIterator getIterator(String classId, String ptrn, String numbers, IWhere where, boolean instancesOnly, RID rid) {
    AxxIterator res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).getIterator(classId, ptrn, numbers, where, instancesOnly, rid);
    }
    else {
      res = passThru.getIterator(classId, ptrn, numbers, where, instancesOnly, rid);
    }
    
    return res;
  }

  @Override
  public Integer getRole() {
    return passThru.getRole();
  }

  @Override
  public MOID getRootMoid() {
    return passThru.getRootMoid();
  }

  @Override
  public Set<Integer> getUdpPorts() {
    return passThru.getUdpPorts();
  }

  @Override
  public String getUser() {
    return passThru.getUser();
  }

  @Override
  public void handlePingReport(PingReport pingReport) {
    passThru.handlePingReport(pingReport);
  }

  @Override
  public Object invoke(String clazzId, String oid, String oidPattern, String oidNumbers, String method, Map<String, Object> paramMap) throws AttributesOperationException {
    // Invocations are never cached. Inside an active context a warning is logged, the call is
    // still forwarded, and this adapter leaves the context's cache untouched.
    if (CacheContext.getContext() != null && enable) {
      log.warn("Invoke encountered in realign context: " + clazzId + "/" + oid + "/" + oidPattern + "/" + oidNumbers + "/" + method);
    }
    
    return passThru.invoke(clazzId, oid, oidPattern, oidNumbers, method, paramMap);
  }

  @Override
  public boolean isConnected() {
    return passThru.isConnected();
  }

  @Override
  public void login(String user, String passw) throws Exception {
    passThru.login(user, passw);
  }

  @Override
  public void logout() {
    passThru.logout();
  }

  @Override
  public Map<String, Object> multipleGetAttributes(String clazzId, String[] oids, String oidPattern, String oidNumbers) {
    Map<String, Object> res = null;
    CacheContextInfo info;
    
    if ((info = CacheContext.getContext()) != null && enable) {
      res = getCache(info).multipleGetAttributes(clazzId, oids, oidPattern, oidNumbers);
    }
    else {
      res = passThru.multipleGetAttributes(clazzId, oids, oidPattern, oidNumbers);
    }

    return res;
  }

  @Override
  public void removeIpAlias(String ip) {
    passThru.removeIpAlias(ip);
  }

  @Override
  public void removeTrapListener(TrapListener trapListener) {
    passThru.removeTrapListener(trapListener);
  }


  @Override
  public void setAccessHelper(IPAccessHelper accessHelper) {
    passThru.setAccessHelper(accessHelper);
  }

  @Override
  public Map<String, Object> setAttributes(String clazzId, String oid, String oidPattern, String oidNumbers, Map<String, Object> attrMap) throws AttributesOperationException {
    // A write inside an active context is logged at fatal level instead of warning, but it is
    // still forwarded and not blocked.
    if (CacheContext.getContext() != null && enable) {
      log.fatal("SetAttributes encountered in realign context: " + clazzId + "/" + oid + "/" + oidPattern + "/" + oidNumbers);
    }

    return passThru.setAttributes(clazzId, oid, oidPattern, oidNumbers, attrMap);
  }

  @Override
  public void setIpAliases(Set<String> ipAliases) {
    passThru.setIpAliases(ipAliases);
  }

  @Override
  public void setRootMoid(MOID moid) {
    // Logged at fatal level like setAttributes, then forwarded regardless.
    if (CacheContext.getContext() != null && enable) {
      log.fatal("SetRootMoid encountered in realign context: " + moid);
    }
    
    passThru.setRootMoid(moid);
  }

  @Override
  public void shutdown() {
    passThru.shutdown();
  }

  @Override
  public void handleNotification(Notification notification, Object handback) {
    passThru.handleNotification(notification, handback);  
  }

  @Override
  public void handleNotifications(List<Notification> notifications,Object handback) {
    passThru.handleNotifications(notifications, handback);     
  }

  /**
   * Returns the session id of the wrapped adapter.
   * @return The session id, or null if there is no wrapped adapter.
   */
  public String getSessionId() {
    String sessionId = null;
    // This is the only method that checks passThru for null; all other methods call it directly.
    if(passThru!=null) {
    	  sessionId = passThru.getSessionId();
    }
    return sessionId;  
  }
}
