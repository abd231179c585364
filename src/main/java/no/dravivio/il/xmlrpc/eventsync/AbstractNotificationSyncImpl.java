/*
 * Sequences device notifications through four SyncManagers (alarms, events, protection switches,
 * TMN notifications) and delivers them to the resource's MBean container. Notifications arrive
 * through handleNotification and are wrapped as NotificationSyncable and handed to the matching
 * manager, while connection-state notifications change all four managers at once. Managers call
 * handleEvents with notifications to deliver, and alarms may first be filtered against inhibiting
 * AlarmConfig entries. Subclasses supply the four SyncSources; AbstractSyncSource instances read
 * sequence-numbered log entries from the resource, and their getLast calls share one lock-guarded
 * map so a single batch read of LastSequenceNumber serves all four logs.
 */
package no.dravivio.il.xmlrpc.eventsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.eventsynch.GetManySyncSource;
import no.dravivio.common.eventsynch.SeqNo;
import no.dravivio.common.eventsynch.SyncException;
import no.dravivio.common.eventsynch.SyncListener;
import no.dravivio.common.eventsynch.SyncManager;
import no.dravivio.common.eventsynch.SyncSource;
import no.dravivio.common.eventsynch.Syncable;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.il.axxrpc.AxxRpcPinger;
import no.dravivio.il.xmlrpc.XmlRpcResource;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.query.avlf.AVLFExpression;

public abstract class AbstractNotificationSyncImpl implements SyncListener, NotificationListener {
    /**
     * Key into the resource's feature map; the matching Feature decides whether alarm-inhibit
     * filtering runs in handleEvents.
     */
    private static final String ALARM_INHIBIT = "alarminhibit";

    private static final Logger log = Logger.getLogger();


    private SyncManager alarmManager;
    private SyncManager eventManager;
    private SyncManager protSwitchManager;
    private SyncManager tmnNotifManager;
    ManagedResource resource;

    private SyncSource alarmSource;
    private SyncSource eventSource;
    private SyncSource protSwitchSource;
    private SyncSource tmnNotifSource;

    protected String rootClazz;

    protected MOID neId = null;

    /**
     * LastSequenceNumber values per log MOID, filled by one batch in getLast; each source removes
     * only its own entry, and the map is refilled only after it is empty.
     */
    private HashMap<MOID,Long> moidSeqMapping = new HashMap<MOID,Long>();

    /**
     * Guards moidSeqMapping across the getLast calls of all sources.
     */
    private Object lock = new Object();


    /**
     * The four source factory methods run here, during superclass construction and so before any
     * subclass field initializers, and before the managers are built because each manager is given
     * its source.
     */
    public AbstractNotificationSyncImpl(ManagedResource resource, String rootClazz) {
        this.resource = resource;
        this.rootClazz = rootClazz;
        neId = new MOID(this.rootClazz, "eqroot", resource.getRID());

        alarmSource = getAlarmSource();
        eventSource = getEventSource();
        protSwitchSource = getProtSwitchSource();
        tmnNotifSource = getTMNNotifSource();

        // Manager names are a fixed prefix plus the resource RID, e.g. "ALARMS-" followed by the
        // RID; handleEvents recognises alarm batches by the "ALARMS" prefix.
        String extension = "-" + resource.getRID().toString();
        String alarmManagerName = "ALARMS" + extension;
        String eventmanagerName = "EVENTS" + extension;
        String protSwitchManagerName = "PS_EVENTS" + extension;
        String tmnNotifManagerName = "TMN_NOTIFS" + extension;
        // Managers get the resource's own thread group when it is an AbstractManagedResource,
        // otherwise the constructing thread's group.
        ThreadGroup tGroup;
        if (resource instanceof AbstractManagedResource) tGroup = (((AbstractManagedResource) resource).getThreadGroup());
        else tGroup = Thread.currentThread().getThreadGroup();
        alarmManager = new SyncManager(this, alarmSource, alarmManagerName, tGroup);
        eventManager = new SyncManager(this, eventSource, eventmanagerName, tGroup);
        protSwitchManager = new SyncManager(this, protSwitchSource, protSwitchManagerName, tGroup);
        tmnNotifManager = new SyncManager(this, tmnNotifSource, tmnNotifManagerName, tGroup);
        // Only AbstractSyncSource instances know their log entry class and attributes, so other
        // sources, such as DeadSyncSource, get no batch reader.
        if (alarmSource instanceof AbstractSyncSource)
            alarmManager.setGetManySyncSource(new GetManySyncSourceImpl((AbstractSyncSource) alarmSource));
        if (eventSource instanceof AbstractSyncSource)
            eventManager.setGetManySyncSource(new GetManySyncSourceImpl((AbstractSyncSource) eventSource));
        if (protSwitchSource instanceof AbstractSyncSource)
            protSwitchManager.setGetManySyncSource(new GetManySyncSourceImpl((AbstractSyncSource) protSwitchSource));
        if (tmnNotifSource instanceof AbstractSyncSource)
            tmnNotifManager.setGetManySyncSource(new GetManySyncSourceImpl((AbstractSyncSource) tmnNotifSource));

    }


    protected abstract SyncSource getAlarmSource();
    protected abstract SyncSource getEventSource();
    protected abstract SyncSource getProtSwitchSource();
    protected abstract SyncSource getTMNNotifSource();


    /**
     * Called with a list of syncables and the name of the sending manager; items that are not
     * NotificationSyncable are logged and dropped, and the rest are collected and delivered in one
     * container call.
     */
    public void handleEvents(List<Syncable> events, String name) {
        ArrayList<Notification> holder = new ArrayList<Notification>();
        Iterator<Syncable> iter = events.iterator();

        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof NotificationSyncable) {
                // In this branch only AlarmNotifications that carry native values and match no
                // inhibiting AlarmConfig reach holder; other items in an alarm batch are not
                // added.
                if (isAlarmInhibitEnable() && name.startsWith("ALARMS")) {
                    Notification notification = ((NotificationSyncable) next).getNotification();
                    if (notification instanceof AlarmNotification) {
                        AlarmNotification alarm = (AlarmNotification) notification;
                        if (alarm.getNativeValues() != null) {
                            // The source object id is cut at its first colon, e.g. "a.b:c" becomes
                            // "a.b".
                            String oid = ((MOID) alarm.getSource()).getObjectId().getId();
                            if (oid.contains(":")) oid = oid.substring(0, oid.indexOf(":"));
                            String nativeString = alarm.getNativeValues().get("NativeValues");
                            // The native values are newline-separated lines; the first line
                            // containing "NotificationId" yields the text after its first colon,
                            // e.g. "NotificationId:42" gives "42". With no such line
                            // notificationId stays null.
                            String[] attrs = nativeString.split("\n");
                            String notificationId = null;
                            for (int i = 0; i < attrs.length; i++) {
                                if (attrs[i].contains("NotificationId")) {
                                    notificationId = attrs[i].substring(attrs[i].indexOf(":") + 1);
                                    break;
                                }
                            }
                            // Looks up AlarmConfig entries indexed by notificationId, a dot and
                            // the trimmed oid, with AlarmInhibit equal to 1; any match keeps the
                            // alarm out of the delivered batch.
                            ManagedResourceWhere where = new ManagedResourceWhere();
                            where.setIndexFilter(notificationId + "." + oid);
                            AVLFExpression exp = new AVLFExpression(1);
                            exp.addEquals("AlarmInhibit", 1);
                            where.addAVLFExpression(exp);
                            AxxIterator alarmConfigIter = resource.getIterator("no.dravivio.im.vines.notification.AlarmConfig",
                                    null, where, null);
                            ChainedAxxIterator inhibitIter = new ChainedAxxIterator();
                            inhibitIter.add(alarmConfigIter);
                            // Only deliver alarms that are not inhibited.
                            if (!inhibitIter.hasNext()) holder.add(notification);
                        }
                    }
                } else {
                    holder.add(((NotificationSyncable) next).getNotification());
                }
            } else {
                log.warn("handleEvents got " + next.getClass().getName());
            }
        }
        // Empty batches are not delivered; without an MBeanContainer the whole batch is logged as
        // undeliverable and discarded.
        if (holder.size() > 0) {
            MBeanContainer mbct = resource.getMBeanContainer();
            if (mbct != null) {
                mbct.handleNotifications(holder, null);
            } else {
                log.warn("Failed finding MBeanContainer for " + resource.getRID() + ", could not deliver notifications");
            }
        }
    }

    /**
     * A missing alarm-inhibit feature counts as disabled.
     */
    private boolean isAlarmInhibitEnable() {
        Feature alarmInhibitFeature = (Feature) resource.getFeatures(false).get(ALARM_INHIBIT);
        if (alarmInhibitFeature != null) return alarmInhibitFeature.isEnabled();
        else return false;
    }

    /**
     * Any gap reported by a manager is turned into a reboot-related connection notification for
     * the NE.
     */
    public void lostEvents(String name) {
        log.warn("lost events from " + name);
        sendRebooted();
    }

    private void sendRebooted() {
        log.info("sendConnectionOk rebooted=true  for: " + neId);
        // Uses neId both as source and as ME MOID, and marks the CONNECTION_OK notification
        // reboot-related.
        NeMgtNotification notif = new NeMgtNotification(AxxRpcPinger.CONNECTION_OK, neId);
        notif.setMeMoid(neId);
        notif.setRebootRelated(true);
        MBeanContainer mbct = resource.getMBeanContainer();
        if (mbct != null) {
            mbct.handleNotification(notif, null);
        } else {
            log.warn("Failed finding MBeanContainer for " + resource.getRID() + ", could not deliver notifications");
        }
    }

    /**
     * Routing by type: NeMgtNotifications update the four managers' connection state and go
     * straight to the container; alarms without an NE sequence number bypass sequencing; events,
     * protection switches and OC, OD and AVC notifications go to their managers; any other type is
     * ignored.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (notification instanceof NeMgtNotification) {
            NeMgtNotification n = (NeMgtNotification) notification;
            // setConnectionLost gets (true, false) on connection loss, (false, true) when
            // notification logs were cleared, and (false, false) for any other NE management
            // notification.
            if (n.getMgtNotifType() == AxxRpcPinger.CONNECTION_LOST) {
                alarmManager.setConnectionLost(true, false);
                eventManager.setConnectionLost(true, false);
                protSwitchManager.setConnectionLost(true, false);
                tmnNotifManager.setConnectionLost(true, false);
            } else if (n.isNotificationLogsCleared()) {
                alarmManager.setConnectionLost(false, true);
                eventManager.setConnectionLost(false, true);
                protSwitchManager.setConnectionLost(false, true);
                tmnNotifManager.setConnectionLost(false, true);
            } else {
                alarmManager.setConnectionLost(false, false);
                eventManager.setConnectionLost(false, false);
                protSwitchManager.setConnectionLost(false, false);
                tmnNotifManager.setConnectionLost(false, false);
            }
            resource.getMBeanContainer().handleNotification(notification, null);
        } else if (notification instanceof AlarmNotification) {
            AlarmNotification alarm = (AlarmNotification) notification;
            // A sequence number of -1 means the alarm has no place in the NE log, so it cannot be
            // sequenced and is delivered at once.
            if (alarm.getNeSequenceNumber() == -1) {
                resource.getMBeanContainer().handleNotification(alarm, null);
            } else {
                notifyManager(alarmManager, notification);
            }
        } else if (notification instanceof EventNotification) {
            notifyManager(eventManager, notification);
            String eventId = ((EventNotification) notification).getEventId();
            // Event id 2.1.47 also sends the reboot-related connection notification, after the
            // event itself has been handed to its manager.
            if (eventId.equals("2.1.47")) {
                sendRebooted();
            }
        } else if (notification instanceof ProtectionSwitchNotification) {
            notifyManager(protSwitchManager, notification);
        } else if (notification instanceof OCNotification) {
            notifyManager(tmnNotifManager, notification);
        } else if (notification instanceof ODNotification) {
            notifyManager(tmnNotifManager, notification);
        } else if (notification instanceof AVCNotification) {
            notifyManager(tmnNotifManager, notification);
        }
    }

    /**
     * Each notification is routed on its own, in list order, with the same handback.
     */
    public void handleNotifications(List<Notification> notifications, Object handback) {
        Iterator<Notification> iter = notifications.iterator();
        while (iter.hasNext()) {
            Notification element = iter.next();
            handleNotification(element, handback);
        }
    }

    /**
     * Wraps one notification in a single-element list and passes it to the manager under the
     * manager's own name.
     */
    private void notifyManager(SyncManager manager, Notification notif) {
        List<Syncable> holder = new ArrayList<Syncable>();
        NotificationSyncable syncable = new NotificationSyncable(notif);
        holder.add(syncable);
        manager.handleEvents(holder, manager.getName());
    }

    /**
     * Stops the alarm, event and protection-switch managers, reads HardResync on the alarms
     * object, then restarts them; the TMN notification manager is neither stopped nor restarted
     * here.
     */
    public void reinit() {
        alarmManager.shutdown();
        eventManager.shutdown();
        protSwitchManager.shutdown();
        MOID almMoid = new MOID("no.dravivio.im.Alarms","alarms", resource.getRID());
        // The returned value is not used; the read runs while the three managers are stopped.
        resource.getAttribute(almMoid,"HardResync");
        alarmManager.run();
        eventManager.run();
        protSwitchManager.run();
    }

    public void shutdown() {
        alarmManager.shutdown();
        eventManager.shutdown();
        protSwitchManager.shutdown();
        tmnNotifManager.shutdown();
    }

    /**
     * Maps one device log onto a SyncSource: subclasses name the log object, whose
     * LastSequenceNumber gives the newest entry, and the entry class and oid prefix, whose oid
     * plus a sequence number addresses one entry, e.g. prefix "entry." with 17 gives "entry.17".
     */
    public abstract class AbstractSyncSource implements SyncSource {
        private MOID logMoid = null;

        protected abstract String getLogClass();
        protected abstract String getLogOid();

        protected abstract String getLogEntryClass();
        protected abstract String getLogEntryOid();

        protected abstract String[] getLogEntryAttributes();

        protected abstract Notification mapToNotification(MoAttributeList attributes, String clazz);

        /**
         * Reads the entry's attributes and maps them to a notification under rootClazz; a
         * CommunicationException on an XmlRpcResource forces a pinger run, and every failure is
         * rethrown as SyncException.
         */
        public Syncable get(long seqNum) throws SyncException {
            String lc = getLogEntryClass();
            String lo = getLogEntryOid();
            MOID loggedEntry = new MOID(lc, lo + seqNum, resource.getRID());
            try {
                String[] attList = getLogEntryAttributes();
                AttributeList logged = resource.getAttributes(loggedEntry, attList);
                MoAttributeList notifAtts = new MoAttributeList(loggedEntry, logged);
                Notification notif = mapToNotification(notifAtts, rootClazz);

                return new NotificationSyncable(notif);
            } catch (AxxRuntimeException ex) {
                if (ex instanceof CommunicationException && resource instanceof XmlRpcResource) {
                    log.warn("Connection lost for " + resource.getRID() + " with seqNo=" + seqNum + ", run pinger manually.");
                    ((XmlRpcResource) resource).forceRunPinger();
                }
                throw new SyncException(ex);
            } catch (Throwable e) {
                throw new SyncException(e);
            }
        }

        /**
         * Returns the newest sequence number of this source's log, -1 when disconnected or no
         * value was read, and -2 when values were cached but this log's entry is absent. The
         * shared batch is used only when all four sources are AbstractSyncSource.
         */
        public long getLast() throws SyncException {
            if (alarmSource instanceof AbstractSyncSource
                    && eventSource instanceof AbstractSyncSource
                    && protSwitchSource instanceof AbstractSyncSource
                    && tmnNotifSource instanceof AbstractSyncSource) {
                synchronized (lock) {
                    // Serve from the values fetched by an earlier batch.
                    if (moidSeqMapping.size() > 0) {
                        Long seq = moidSeqMapping.remove(getLogMOID());
                        if (seq == null) {
                            return -2;
                        }
                        return seq.longValue();
                    }

                    try {
                        // A disconnected resource returns -1 without reading or touching the
                        // cache.
                        if(!resource.isConnected())
                            return -1;
                        Batch batch = new Batch();
                        String attribute = "LastSequenceNumber";
                        MOID alarmLogMoid = ((AbstractSyncSource) alarmSource).getLogMOID();
                        batch.getAttribute(alarmLogMoid, attribute);
                        MOID eventLogMoid = ((AbstractSyncSource) eventSource).getLogMOID();
                        batch.getAttribute(eventLogMoid, attribute);
                        MOID psLogMoid = ((AbstractSyncSource) protSwitchSource).getLogMOID();
                        batch.getAttribute(psLogMoid, attribute);
                        MOID tmnLogMoid = ((AbstractSyncSource) tmnNotifSource).getLogMOID();
                        batch.getAttribute(tmnLogMoid, attribute);

                        resource.executeBatch(batch);

                        // Operations with a null result add nothing, so that log's later call sees
                        // no entry.
                        for (Iterator<BatchOp> iterator = batch.getBatchList().iterator(); iterator.hasNext();) {
                            BatchGet next = (BatchGet) iterator.next();
                            MOID logMoid = next.getMoid();
                            AttributeList result = (AttributeList) next.getResult();
                            if (result != null) {
                                Long seq = (Long) result.getValue(attribute);
                                moidSeqMapping.put(logMoid, seq);
                            }
                        }

                        Long seq = moidSeqMapping.remove(getLogMOID());
                        if (seq == null) {
                            return -1;
                        }
                        return seq.longValue();
                    } catch (Throwable e) {
                        // Re-entering the held lock is allowed in Java; clearing drops any partial
                        // values so the next call performs a fresh batch.
                        synchronized (lock) {
                            moidSeqMapping.clear();
                        }
                        throw new SyncException(e);
                    }
                }

            } else {
                // Per-source path: one direct attribute read, with the same pinger handling for
                // communication failures.
                try {
                    if(!resource.isConnected())
                        return -1;
                    Long val = (Long) resource.getAttribute(getLogMOID(), "LastSequenceNumber");
                    if (val == null) return -1;
                    return val.longValue();
                } catch (Throwable e) {
                    if(e instanceof CommunicationException && resource instanceof XmlRpcResource ){
                        log.warn("Connection lost for "+resource.getRID()+", run pinger manually.");
                        ((XmlRpcResource)resource).forceRunPinger();
                    }
                    throw new SyncException(e);
                }
            }
        }


        /**
         * Built once per source on first use and reused, so the same MOID serves as key into
         * moidSeqMapping.
         */
        private MOID getLogMOID() {
            if (logMoid == null)
                logMoid = new MOID(getLogClass(), getLogOid(), resource.getRID());
            return logMoid;
        }
    }

    /**
     * A source with no log: getLast always reports 0 and every get fails with SyncException.
     */
    public class DeadSyncSource implements SyncSource {

        public Syncable get(long seqNum) throws SyncException {
            throw new SyncException();
        }

        public long getLast() {
            return 0;
        }

    }

    /**
     * Carries one notification; its sequence number is the notification's NE sequence number.
     */
    public class NotificationSyncable implements Syncable {
        private Notification n;

        public NotificationSyncable(Notification n) {
            this.n = n;
        }

        public Notification getNotification() {
            return n;
        }

        public long getSequenceNumber() {
            return n.getNeSequenceNumber();
        }

    }

    public class GetManySyncSourceImpl implements GetManySyncSource {

        private AbstractSyncSource syncSource;

        public GetManySyncSourceImpl(AbstractSyncSource syncSource){
            this.syncSource = syncSource;
        }

        /**
         * Null or empty input returns null, not an empty list. Otherwise one batch requests every
         * entry, each oid being the entry prefix followed by the SeqNo's string form, and results
         * are mapped in batch order; results that are not MoAttributeList are wrapped with the
         * operation's MOID. Any failure becomes SyncException, without a pinger run.
         */
        public List<Syncable> getMany(Set<SeqNo> seqNums) throws SyncException {
            if(seqNums == null || seqNums.size() < 1)
                return null;
            String lc = syncSource.getLogEntryClass();
            String lo = syncSource.getLogEntryOid();

            try {
                String[] attList = syncSource.getLogEntryAttributes();
                Batch batch = new Batch();

                for (SeqNo seqNo : seqNums) {
                    MOID loggedEntry = new MOID(lc, lo + seqNo, resource.getRID());

                    batch.getAttributes(loggedEntry, attList);
                }

                resource.executeBatch(batch);

                List<Syncable> list = new ArrayList<Syncable>();

                for (Iterator<BatchOp> iterator = batch.getBatchList().iterator(); iterator.hasNext();) {
                    BatchGet next = (BatchGet) iterator.next();
                    AttributeList result = (AttributeList) next.getResult();
                    if(!(result instanceof MoAttributeList))
                        result = new MoAttributeList(next.getMoid(), result);
                    Notification notif = syncSource.mapToNotification((MoAttributeList) result, rootClazz);

                    list.add(new NotificationSyncable(notif));
                }
                return list;
            } catch (Throwable e) {
                throw new SyncException(e);
            }
        }
    }

}
