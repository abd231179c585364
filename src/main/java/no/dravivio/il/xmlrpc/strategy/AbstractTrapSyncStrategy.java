package no.dravivio.il.xmlrpc.strategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/*
 * AbstractTrapSyncStrategy holds common methods for strategies handling XmlRpc trap synchronization
 * of the active alarm list.
 * 
 * The mapping should include the following attributes:
 * 
 * <ul> 
 * <li> rootClass: This holds an id that will identify the root class in the client that the
 * synchronized alarms belong to.
 * 
 * <li> logClass: Optional value.
 * 
 * </ul>
 * 
 * Subclasses must implement the methods getCurrentAlarmsIterator() and getTMNAlarmsIterator()
 * that return the current alarms of the resource.
 * 
 *
 */
public abstract class AbstractTrapSyncStrategy extends AbstractXmlRpcMappingStrategy 
{
    protected static final Logger log = Logger.getLogger();
    protected BaseTrapMapper trapMapper = null;
    
    /**
     * Lazily created and shared for every later call, keyed only by the first equipment type
     * passed in.
     */
    private BaseTrapMapper getTrapMapper(String contId) {
    	if (trapMapper == null)
    		trapMapper = new BaseTrapMapper(contId);
    	return trapMapper;
    }
    
    /**
     * 
     * @param resource Resource
     * @return iterator
     */
    protected abstract AxxIterator getCurrentAlarmsIterator(ManagedResource resource);    
    protected abstract AxxIterator getTMNAlarmsIterator(ManagedResource resource);
    /* (non-Javadoc)
     * @see no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy#createEntry(java.lang.String, java.lang.String, java.util.Map)
     */
    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map fields) {
        String rootClazz = null;
        String logClazz = null;
        
        Hashtable values = (Hashtable) fields.get("rootClass");
        if (values == null) 
            log.error("rootClass not define for " + mbean + "." + attribute);
        else
            rootClazz = (String) values.get(this.XML_ATT_VALUE);

        // Logclass is optional
        values = (Hashtable) fields.get("logClass");
        if (values != null)
            logClazz = (String) values.get(this.XML_ATT_VALUE);

        return new TrapMappingEntry(rootClazz, logClazz, attribute, this);
    }
    
    /* (non-Javadoc)
     * @see no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy#get(no.dravivio.mgt.MOID, java.lang.String, no.dravivio.il.xmlrpc.strategy.XmlRpcMappingEntry, boolean, no.dravivio.il.xmlrpc.XmlRpcAdapter)
     * No return value from the strategy, this query only triggers resync-traps
     */
    public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError,
            XmlRpcAdapter adapter) { //if connected
    	// A disconnected adapter returns before any start or end messages are sent, so no
    	// half-done resync takes place.
    	if(!adapter.isConnected()) return null;
    	
        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer container = (MBeanContainer)locator.lookup("MBeanContainer", false);
        NotificationHandler nh = (NotificationHandler)locator.lookup("NotificationHandler", false);
        ManagedResource resource = container.getMResource(moid.getResourceId());
        
        // Retrieve the resource
        if (resource == null) {
            log.error("get: ManagedResource was null in MBeanContainer");
            return null;
        }

        List<Notification> holder = new ArrayList<Notification>();
        TrapMappingEntry trapEntry = (TrapMappingEntry)entry;
        String rootClazz = trapEntry.getRootClazz();
        
        // (re)sync init msg
        MOID theSource = new MOID(rootClazz, "eqroot", moid.getResourceId());
        int startMsg = 4;
        // The start sequence number is taken before any alarm is read, so it is lower than every
        // cloned TMN alarm and the end message in this pass.
        long startSeq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        long startTs = Calendar.getInstance().getTime().getTime();
        NeMgtNotification start = new NeMgtNotification(startMsg, theSource, startSeq, startTs);
        start.setMeMoid(theSource);
        boolean failed = false;

        try {
			//==> current active alarm list
        	AxxIterator iter = getCurrentAlarmsIterator(resource);
            while (iter.hasNext()) {
                // Alarms are fetched 25 at a time; an entry that fails to map is logged and left
                // out, so the resync may hold fewer alarms than the device reports.
                Object[] next_n = iter.next_n(25);
                for (int i = 0; i < next_n.length; i++) {
                    MoAttributeList next_list = (MoAttributeList)next_n[i];
                    Notification notif = null;
        			
                    BaseTrapMapper mapper = getTrapMapper(resource.getEquipmentType());
        			try{
	                    notif = mapper.mapAlarmEntry(next_list, rootClazz);
        			}
        			catch(NullPointerException npe){
        				log.error("Failed to map notification:" + next_list, npe);
        			}
                    if (notif != null)
                        holder.add(notif);
        		}
            }
        } catch (Exception ex) {
            log.error("get: failed!",ex);
            failed = true;
        }
        
        //==> TMN alarms
    	//Invoke getTMNAlarmsIterator() for TMN alarms.
    	List<Notification> tmn_alarms_holder = new ArrayList<Notification>();
        try {
        	AxxIterator tmn_alarms_iterator = getTMNAlarmsIterator(resource);
            while (tmn_alarms_iterator.hasNext()) {
                Object[] next_n = tmn_alarms_iterator.next_n(10);
                for (int j = 0; j < next_n.length; j++) {
                    AlarmNotification next = (AlarmNotification)next_n[j];
                    
                    // wrap the copy in an alarm-notif with new seqnr
                    AlarmNotification clone = (AlarmNotification) next.clone();
                    clone.setSequenceNumber(SequenceNumberGenerator.getInstance().getSequnceNumber());
                    
                    tmn_alarms_holder.add(clone); 
        		}
            }
        } catch(Exception ex) {
            log.error("Unable to sync TMN alarms [" + moid.getResourceId() + "]", ex);
            failed = true;
        }
             
        // (re)sync done msg
        int endMsg = 5;
        long endSeq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        long endTs = Calendar.getInstance().getTime().getTime();
        
        NeMgtNotification end = new NeMgtNotification(endMsg, theSource, endSeq, endTs);
        end.setMeMoid(theSource);
        
        // send notification
        nh.handleNotification(start, null);
        nh.handleNotifications(holder, null);
        nh.handleNotifications(tmn_alarms_holder, null);
        // The end message tells the client the list is complete, so a failed read leaves it out.
        if (!failed) {
            nh.handleNotification(end, null);
        }

        // Always null: the call exists only for its effect of sending the resync notifications.
        return null;
    }

    /* (non-Javadoc)
     * @see no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy#set(no.dravivio.mgt.MOID, java.lang.String, no.dravivio.il.xmlrpc.strategy.XmlRpcMappingEntry, no.dravivio.il.xmlrpc.XmlRpcAdapter, java.lang.Object)
     */
    public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value) throws AttributeOperationException {
        throw new UnsupportedOperationException("Method set() not implemented.");
    }
    
    /* (non-Javadoc)
     * @see no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy#getAttributeId(no.dravivio.mgt.MOID, java.lang.String, no.dravivio.il.xmlrpc.strategy.XmlRpcMappingEntry, boolean, no.dravivio.il.xmlrpc.XmlRpcAdapter)
     */
    public String getAttributeId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        throw new UnsupportedOperationException("Method getAttributeId() not implemented.");
    }
}
