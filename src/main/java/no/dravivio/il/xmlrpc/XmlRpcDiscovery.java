/*
 * Discovers a network element over an XML-RPC link and loads it into the management server.
 * connect reads the element's info page on port 80 through NeInfoReader and stores the credentials
 * and address. validateUser, discover and getSerialNumber all need a successful connect first.
 * getEqType turns the reported description and IM version into a configured NE component name and
 * caches it. load and loadRoot create an XmlRpcResource, register it in the MBeanContainer and
 * start it, so callers set ip, user and password first, through connect or the properties-based
 * load overload.
 */
package no.dravivio.il.xmlrpc;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.il.axxrpc.AxxRpcAdapter;
import no.dravivio.il.axxrpc.NeInfoReader;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.discovery.SnmpDiscovery;
import no.dravivio.im.common.ComProperties;
import no.dravivio.mgt.EquipmentDiscovery;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.deploy.XMLEquipmentLoader;
import no.dravivio.mgt.security.AxxLoginException;

public class XmlRpcDiscovery implements EquipmentDiscovery {
   /**
    * Cached result of getEqType. Once non-null it is returned unchanged, and no connect call
    * resets it.
    */
   String eqType = null;
   private static Logger log = Logger.getLogger();

   private String user;
   private String password;
   private String ip;

   private NeInfoReader neInfo = null;
   /**
    * Set only when a login in validateUser fails, and never cleared afterwards; getAuthMessage
    * reads it.
    */
   private SystemException userValidationError = null;
      
   /**
    * Names a profile property whose equipment type, if it is a configured NE component, replaces
    * any type found by signature in getEqType.
    */
   private static final String PROP_DEF_EQ = "XRPC.DEFAULT_EQ_TYPE";
   private static final String PROP_TMN_BRAND = "TMN.Brand";
   private static final String PROP_XRPC_SIG = "XRPC_SIGNATURE";
   private static final String PROP_XRPC_SERCID = "XRPC_SERCID";
   private static final String PROP_XRPC_SEROID = "XRPC_SEROID";
   private static final String PROP_XRPC_SERATT = "XRPC_SERATT";
      
   private static final String DEF_TMN_BRAND = "GENERIC";
   /**
    * The three defaults below are used by getSerialNumber when the NE component does not define
    * the matching XRPC_SER* property.
    */
   private static final String DEF_XRPC_SERCID = "216";
   private static final String DEF_XRPC_SEROID = "216";
   private static final String DEF_XRPC_SERATT = "4";

   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#connect(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    */
   public boolean connect(String ipaddr, String community, String usr, String pwd){
      // The five-argument connect never reads the properties, so an empty set is enough.
      return connect(ipaddr, community, usr, pwd, new Properties());
   }
   
   /* (non-Javadoc)
   * @see no.dravivio.mgt.EquipmentDiscovery#connect(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Properties)
   */
   public boolean connect(String ipaddr, String community, String usr, String pwd, Properties p){
      user = usr;
      password = pwd;
      ip = ipaddr;
      // Only one probe is made: the "info" url on port 80.
      int[] ports = {80};
      String[] urls = {"info"};

      try{
         // Each call replaces the previous reader. Any exception is logged at debug level and
         // reported as false rather than thrown.
         neInfo = new NeInfoReader(ipaddr, false, ports, urls);
         return neInfo.isSuccess();
      }
      catch (Exception e){
         log.debug("connect", e);
         return false;
      }
   }

   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#validateUser()
    */
   public boolean validateUser() throws Exception{
      // Uses the shared adapter for this ip and resolved type, and logs in only if it is not
      // already connected. If it is already connected, true is returned without checking the
      // stored credentials again.
      if(neInfo!=null && neInfo.isSuccess()){
         AxxRpcAdapter adapter = AxxRpcAdapter.getInstance(ip, getEqType());
         if(!adapter.isConnected()){
            try{
               adapter.login(user, password);
            }
            catch (Exception e){
               // Keeps the adapter's own validation error for getAuthMessage before rethrowing the
               // original exception.
               userValidationError = adapter.getUserValidationException();
               throw e;
            }
         }
         return true;
      }
      else{
         log.warn("validateUser not connected to:" + ip);
      }
      return false;
   }

   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#discover()
    */
   public boolean discover() {
      // The brand test runs only after a type resolves. The NE brand must equal the profile's
      // TMN.Brand (default GENERIC) or be GENERIC itself. With profile brand "X", an NE reporting
      // "GENERIC" or "X" gives true; one reporting "Y" gives false.
      if(getEqType() == null) return false;
      
      if(neInfo!=null && neInfo.isSuccess()){
         String brandInfo = neInfo.getTmnBrand();

         if(brandInfo!=null){
            String myBrand = ApplicationRunner.getCurrentProfile().getProperty(PROP_TMN_BRAND, DEF_TMN_BRAND);
            return brandInfo.equals(myBrand) || brandInfo.equals(DEF_TMN_BRAND);
         }
         else{  
            return false;
         }
      }
      else{
         return false;
      }
   }

   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#load(java.lang.String, no.dravivio.mgt.RID, boolean)
    */
   public MOID load(String equipmentType, RID rid, boolean acceptNoConnection){
      MOID eqMOID = null;
      
      ServiceLocator locator = ServiceLocator.getInstance();
      MBeanContainer container = (MBeanContainer)locator.lookup("MBeanContainer", true);
      ManagedResource resource = container.getMResource(rid);
      
      // A resource is created and connected only when none is registered under rid. An existing
      // one is reused without reconnecting.
      if (resource == null) {
         XmlRpcResource xmlResource = new XmlRpcResource(rid, ip, user, password, equipmentType);

         try {
            xmlResource.connect();   
         } catch (AxxRuntimeException ex) {
            // When acceptNoConnection is true, connection failures are ignored and the unconnected
            // resource is still inserted. Otherwise AxxRuntimeException is rethrown as is, and any
            // other exception is wrapped, keeping only its message.
            if (acceptNoConnection == false) throw ex;
         } catch (Exception ex) {
            log.error("Failed to connect to NE: " + ip);  
            if (acceptNoConnection == false) throw new AxxRuntimeException(ex.getMessage());
         }
         
         container.insertMResource(xmlResource);
         // Re-read from the container, so the object started below is the one the container holds.
         resource = container.getMResource(rid);
      } 
      
      // Read all objects from the Equipment loader
      EquipmentLoader loader = new XMLEquipmentLoader();
      // Loading happens after the resource is registered, so the loader runs with a resource
      // present under rid.
      eqMOID = loader.load(rid, equipmentType);
              
      // Start the managed resource
      try {
          // Startup failures are only logged; the loaded MOID is still returned.
          resource.startup();
      } catch (Exception ex) {
         log.error("startup", ex);
      }
      return eqMOID;
   }

   /**
    * The properties must be a ComProperties, or the cast throws ClassCastException. Only the ip is
    * taken from them.
    */
   public MOID load(String equipmentType, Properties properties,  String usr, String pwd, RID rid, boolean acceptNoConnection){
      this.user = usr;
      this.password = pwd;
      
      ComProperties p = (ComProperties)properties;
      this.ip= p.getIp();
      
      return load(equipmentType, rid, acceptNoConnection);
   }
   
   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#load(no.dravivio.mgt.RID)
    */
   public MOID load(RID rid){
      // Uses the discovered type and tolerates an unreachable element.
      return load(getEqType(), rid, true);
   }
   
   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#getSerialNumber()
    */
   public String getSerialNumber(){
      if(neInfo!=null && neInfo.isSuccess()){
         String eqtype = getEqType();
         // Uses the component of the resolved type to find the class, oid and attribute for the
         // serial number, falling back to the defaults for each one that is missing.
         Component comp = ComponentListImpl.getInstance().getComponent(eqtype);
         String clazz = comp.getProperty(PROP_XRPC_SERCID);
         if(clazz==null) clazz = DEF_XRPC_SERCID;
         
         String oid = comp.getProperty(PROP_XRPC_SEROID);
         if(oid==null) oid = DEF_XRPC_SEROID;
         
         String attribute = comp.getProperty(PROP_XRPC_SERATT);
         if(attribute==null) attribute = DEF_XRPC_SERATT;
         
         AxxRpcAdapter adapter = AxxRpcAdapter.getInstance(ip, eqtype);
         if(!adapter.isConnected()){
            try{
               // A failed login is only printed. The attribute read below is still attempted.
               adapter.login(user, password);
            }
            catch (AxxLoginException e){
               e.printStackTrace();
            }
         }
         
         Map<String, Object> map = adapter.getAttributes(clazz, oid, null, null); 
          
         String serialNumber = (String) map.get(attribute);
         // A missing or empty attribute value falls back to the ip address, so a reachable element
         // always yields some identifier.
         if (serialNumber == null || serialNumber.equals("")) {
             serialNumber = ip;
         }
         return serialNumber;
      }
      else{
         // Thrown when connect has not succeeded.
         throw new CommunicationException("Not connected to:" + ip);
      }
   }

   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#isBroadcastAddress()
    */
   public boolean isBroadcastAddress() {
      log.debug("isBroadcastAddress not implemented");
      return false;
   }

   /* (non-Javadoc)
    * @see no.dravivio.mgt.EquipmentDiscovery#getEqType()
    */
   public String getEqType() {

      // Resolution order: a cached value; then the first NE component whose comma-separated
      // XRPC_SIGNATURE list contains the mapped name; then a component named exactly that; finally
      // the profile default, which overrides both.
      if(eqType != null) return eqType;
      if(neInfo!=null){
         String discoveredEqType = neInfo.getDescription();
         String im_version = resolveVersion(neInfo.getIMVersion());
         // For example, description "ABC" with IM version "2.1" gives "ABC_2_1"; with no version
         // it is just "ABC".
         String mappedEqType = discoveredEqType+im_version;
         
         ComponentList list = ComponentListImpl.getInstance();
         Set<String> nes = list.getComponentNames("NE");
         Iterator<String> iter = nes.iterator();

         // Stops at the first match. Which component wins, if several list the same signature,
         // depends on the set's iteration order.
         while(iter.hasNext() && eqType == null){
            String next_ne = iter.next();
            String sigs = list.getComponent(next_ne).getProperty(PROP_XRPC_SIG);
            if(sigs != null){
               String split_sigs[] = sigs.split(",");
               for(int i = 0; i < split_sigs.length && eqType==null; i++){
                  // Signature entries are trimmed, so "ABC_2_1, DEF_1" matches both names.
                  if(mappedEqType.equals(split_sigs[i].trim())){
                     eqType = next_ne;
                  }
               }
            }
         }
         
         if(eqType == null && nes.contains(mappedEqType)){
            eqType = mappedEqType;
         }
         
         // When this default is configured, its versioned form is preferred, e.g. "DEF" with
         // "_2_1" tries "DEF_2_1", then "DEF". A matching default replaces any type found above.
         String DEFAULT_EQ_TYPE = ApplicationRunner.getCurrentProfile().getProperty(PROP_DEF_EQ);

         if(DEFAULT_EQ_TYPE != null ){
            if(nes.contains(DEFAULT_EQ_TYPE + im_version)){
               eqType = DEFAULT_EQ_TYPE + im_version;
            }
            else if(nes.contains(DEFAULT_EQ_TYPE)){
               eqType = DEFAULT_EQ_TYPE;
            }
         }
      }
      // May be null. Null is not cached, so the next call tries again.
      return eqType;
   }
   
   /**
    * Makes an IM version usable as a name suffix: "2.1" becomes "_2_1", and null becomes "".
    */
   private String resolveVersion(String imver){
      
      if(imver == null) return "";
      imver = imver.replaceAll("\\.", "_");
      return "_" + imver;
   }

   /**
    * @see no.dravivio.mgt.EquipmentDiscovery#support(java.lang.String)
    */
   public boolean support(String equipmentType){
      // Reports no support for any type.
      log.warn("support not implemented");
      return false;
   }

   /**
    * @see no.dravivio.mgt.EquipmentDiscovery#loadRoot(java.lang.String, java.util.Properties, java.lang.String, java.lang.String, no.dravivio.mgt.RID)
    * This method will load the root object only, without traversing the full containment tree.  
    */
   public MOID loadRoot(String equipmentType, Properties properties, String usr, String pwd, RID rid) {
       // The properties must be an SnmpProperties. Root class comes from the component's "Class"
       // property, else from the SNMP config entry. The root oid comes from the entry, or "eqroot"
       // when there is no entry. Only the root MOID is created.
       SnmpProperties config = (SnmpProperties)properties;
       Component neComponent = ComponentListImpl.getInstance().getComponent(equipmentType);
       SnmpConfigEntry entry = SnmpDiscovery.getConfigEntry(equipmentType);
       
       if(neComponent != null){
          try{
             ServiceLocator locator = ServiceLocator.getInstance();
             MBeanContainer container = (MBeanContainer)locator.lookup("MBeanContainer", true);
             ManagementServer server = (ManagementServer)locator.lookup("ManagementServer", true);
             
             String eqRootClass = neComponent.getProperty("Class");
             if (eqRootClass == null && entry !=null) {
                 eqRootClass = entry.getEqRootClass();
             }
             String eqRootOid = entry == null ? "eqroot" : entry.getEqRootOid();
             // Without both a class and an oid, a fatal message is logged and null is returned.
             if (eqRootClass == null || eqRootOid == null) {
                 log.fatal("eqroot not defined in " + equipmentType +".snmpsig.xml");
                 return null;
             }
             MOID eqMoid = new MOID(eqRootClass, eqRootOid, rid);
             
             XmlRpcResource xmlResource = new XmlRpcResource(rid, config.getIp(), usr, pwd, equipmentType);
             // Registered before connecting, so the resource stays in the container even if the
             // connection fails.
             container.insertMResource(xmlResource);
             
             // Connection failures are only logged, and the root object is still created and the
             // resource started.
             try {
                xmlResource.connect();   
             } 
             catch (SystemException se) {
                log.error(se.getMessage());  
             }
            catch (Exception e) {
                log.error("loadRoot", e);  
             }
            
             server.create(eqMoid, null, null);
             xmlResource.startup();
             
             return eqMoid;
          }
          catch(Exception e){
             // Any failure in lookup, creation or startup is logged and turns into a null result.
             log.error("loadRoot", e);
          }
       }
       else{
          log.error("Unable to find appropriate equipment loader!");
       }
      return null;
   }
   
   /**
    * Returns the message text of the last failed validateUser login, or null if there was none or
    * it has no message.
    */
   public String getAuthMessage(){
      String res = null;
      
      if (userValidationError != null && userValidationError.getMsg() != null){
         res = userValidationError.getMsg().getMsg();
      }
      return res;
   }
   
   public NeInfoReader getNeInfo(){
      return neInfo;
   }
}//EOF
