package no.dravivio.il.xmlrpc.strategy;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.XmlRpcResource;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;

import org.apache.commons.collections.Transformer;

/*
 * AbstractTrapHistoryStrategy holds common methods for strategies handling XmlRpc trap history.
 * 
 * The trap events are read from the logs of the resource using an AxxIterator, and each
 * log entry is mapped to a Notification.
 * 
 * The mapping should include the following attributes:
 * 
 * <ul> 
 * <li> rootClass: This holds an id that will identify the root class in the client that the
 * mapped traps belong to.
 * 
 * <li> logClass: Optional value that will limit what log the traps should be retrieved from.
 * If the parameter is missing, traps will be collected from the alarm-, event- and
 * protection switch logs.
 * 
 * </ul>
 * 
 * Subclasses must implement the methods getAlarmLogClassname(), getEventLogClassname(), 
 * getProtectionSwitchLogClassname() that returns the names of the log classes used by the
 * current NE type.
 * 
 *
 */
public abstract class AbstractTrapHistoryStrategy extends AbstractXmlRpcMappingStrategy 
{
    private Logger log = Logger.getLogger();
    private BaseTrapMapper trapMapper = null;
    
    /**
     * The mapper is created lazily from the first equipment type seen and then reused, so later
     * calls with a different type still get the first mapper.
     */
    private BaseTrapMapper getTrapMapper(String contId) {
        if (trapMapper == null)
            trapMapper = new BaseTrapMapper(contId);
        return trapMapper;
    }
    
    /**
     * Alarmlog class name that is used by the equipment
     */
    protected abstract String getAlarmLogClassname();
    
    /**
     * Eventlog class name that is used by the equipment
     */
    protected abstract String getEventLogClassname();

    /**
     * Protectionswitchlog class name that is used by the equipment
     */
    protected abstract String getProtectionSwitchLogClassname();
    
   

    /* (non-Javadoc)
     * @see no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy#createEntry(java.lang.String, java.lang.String, java.util.Map)
     */
    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map fields) {
        String rootClazz = null;
        String logClazz = null;
        
        // A missing rootClass is logged but not rejected, so the entry is still built with a null
        // root class.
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
     */
    @SuppressWarnings("unchecked")
    public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        ServiceLocator locator = ServiceLocator.getInstance();
        // The container lookup passes false, and the result is used without a null check.
        MBeanContainer container = (MBeanContainer)locator.lookup("MBeanContainer", false);
        ManagedResource resource = container.getMResource(moid.getResourceId());
        
        // Retrieve the resource
        if (resource == null) {
            log.error("get: ManagedResource was null in MBeanContainer");
            return null;
        }
        
        String eqtype = resource.getEquipmentType();
        
        TrapMappingEntry trapEntry = (TrapMappingEntry)entry;
        String rootClazz = trapEntry.getRootClazz();
        String queryClass = trapEntry.getLogClazz();
        
        String almLogClass = getAlarmLogClassname();
        String evtLogClass = getEventLogClassname();
        String protLogClass = getProtectionSwitchLogClassname();
        boolean readAlmLog = false;
        boolean readEvtLog = false;
        boolean readProtLog = false;
        
        // If not defined, retrieve everything
        if (queryClass == null) {
            readAlmLog = true;
            readEvtLog = true;
            readProtLog = true;
        } else if (queryClass.equals(almLogClass)) {
            readAlmLog = true;
        } else if (queryClass.equals(evtLogClass)) {
            readEvtLog = true;
        } else if (queryClass.equals(protLogClass)) {
            readProtLog = true;
        }
        
        // Compose the iterator list
        ChainedAxxIterator all = new ChainedAxxIterator();
        try {
            
            if (readAlmLog) {
                // The resource is cast to XmlRpcResource, so a resource of any other type throws a
                // ClassCastException, which the catch below logs and turns into an empty iterator.
                AxxIterator almLog = ((XmlRpcResource)resource).getIterator(almLogClass, null, null, null);
                // 7 = alarm notification type
                Transformer t = new NotificationTransformer(7, rootClazz, eqtype);
                AxxIteratorWrapper almLogWrap = new AxxIteratorWrapper(almLog, t);
                all.add(almLogWrap);
            }
            if (readEvtLog) {
                AxxIterator evtLog = ((XmlRpcResource)resource).getIterator(evtLogClass, null, null, null);
                // 9 = event notification type
                Transformer t = new NotificationTransformer(9, rootClazz, eqtype);
                AxxIteratorWrapper evtLogWrap = new AxxIteratorWrapper(evtLog, t);
                all.add(evtLogWrap);
            }
            if (readProtLog) {
                AxxIterator protLog = ((XmlRpcResource)resource).getIterator(protLogClass, null, null, null);
                // 5 = protection switch notification type
                Transformer t = new NotificationTransformer(5, rootClazz, eqtype);
                AxxIteratorWrapper protLogWrap = new AxxIteratorWrapper(protLog, t);
                all.add(protLogWrap);
            }
            
            // Logs are chained in a fixed order of alarm, event, then protection switch, so a
            // caller paging through the result sees them in that order.
            return new TrapIterator(all);
            
        } catch (Exception ex) {
            log.error("Unhandled exception in get! RID=" + resource, ex);
            // The logs already opened are closed, as the caller only gets the empty iterator.
            all.close();
        } 
        // Reached only after an exception, so the caller gets an empty iterator instead of null.
        return EmptyIterator.getInstance();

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
    

    /**
     * The Transformer used to convert MoAttributeLists to Notifications     
     */
    protected class NotificationTransformer implements Transformer {
        private int nt = -1;
        private String rootClazz = null;
        private String eqType = null;
        
        public NotificationTransformer(int nt, String rootClazz, String eqType) {
            this.nt = nt;
            this.rootClazz = rootClazz;
            this.eqType = eqType;
        }
        
        public Object transform(Object input) {
            MoAttributeList next_list = (MoAttributeList) input;
            Notification notif = null;
            boolean errorReported = false;
            try {
                switch (nt) {
                    case 7 :
                        notif = getTrapMapper(eqType).mapAlarmEntry(next_list, rootClazz);
                        break;
                    case 9:
                        notif = getTrapMapper(eqType).mapEventEntry(next_list, rootClazz);
                        break;
                    case 5:
                        notif = getTrapMapper(eqType).mapPsEventEntry(next_list, rootClazz);
                        break;
                    default:
                        log.error("No handler for NotificationType=" + nt);
                        break;
                }
            } catch (NullPointerException npe) {
                log.error("Failed to map notification:" + next_list, npe);
                errorReported = true;
            }
            
            // Dummy notification if unable to map
            if (notif == null) {
                if (!errorReported)
                    log.error("Unable to map to notif:\n " + next_list.toColumnString());
                
                MOID rt = MOID.NULL; 
                
                switch (nt) {
                    case 7:
                        notif = AlarmNotificationFactory.createNotification(rt, -1L);
                        break;
                    case 9:
                        notif = new EventNotification(rt, -1L);
                        break;
                    case 5:
                        notif = new ProtectionSwitchNotification(rt, -1L);
                        break;
                    default:
                        notif = AlarmNotificationFactory.createNotification(rt, -1L);
                        break;
                }
            }
            
            return notif;
        }
    }

    /**
     * Wraps another iterator, but uses a fixed preferred batch size of 50
     */
    protected class TrapIterator extends AbstractAxxIterator {

        private AxxIterator iterator = null;
        
        public TrapIterator(AxxIterator iter) {
            iterator = iter;
        }
        
        /* (non-Javadoc)
         * @see no.dravivio.common.AxxIterator#next_n(int)
         */
        public Object[] next_n(int n) {
            return iterator.next_n(n);
        }

        /* (non-Javadoc)
         * @see no.dravivio.common.AxxIterator#hasNext()
         */
        public boolean hasNext() {
            return iterator.hasNext();
        }

        /* (non-Javadoc)
         * @see no.dravivio.common.AxxIterator#size()
         */
        public int size() {
            return iterator.size();
        }

        /* (non-Javadoc)
         * @see no.dravivio.common.AxxIterator#close()
         */
        public void close() {
            iterator.close();
        }
        
        /* (non-Javadoc)
         * @see no.dravivio.common.AxxIterator#getPreferredBatchSize()
         */
        public int getPreferredBatchSize() {
            return 50;
        }
    }
}
