/*
 * Converts trap attribute lists into notification objects: alarms, events, protection switches,
 * and OCNotification, ODNotification or AVCNotification. Each map method takes a new sequence
 * number from the shared generator and reads named attributes from the list. It turns codes into
 * text through the resolve methods and the lookup maps, fills the notification, and stamps it with
 * both the NE time and the current EMS time. Most mappers attach getNativeValues output, which
 * renders the attributes as one text block. resolveLayerRate falls back to the source-based
 * overload when the list has no LayerRate.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.xmlrpc.AbstractNotificationMapper;
import no.dravivio.il.xmlrpc.XmlRpcNotificationData;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

/**
 * Base class for mapping between traps and Notification-objects.
 */
public class BaseTrapMapper extends AbstractNotificationMapper {

    /** The logger. */
    private static Logger logger = Logger.getLogger();

    /** Data holder instance. */
    protected XmlRpcNotificationData dataHolder = null;


    /**
     * Constructs a BaseTrapMapper instance.
     *
     * @param contId  Context id.
     */
    public BaseTrapMapper(String contId) {
        super(contId);
    }


    /**
     * Maps an alarm trap entry to a Notification object.
     *
     * @param notifAtts  Trap attribute values.
     * @param rootClazz  Equipment root class name.
     * @return the alarm Notification object.
     */
    public Notification mapAlarmEntry(MoAttributeList notifAtts, String rootClazz) {

        // Each call draws its own number from the shared generator, so a mapping that fails later
        // on a missing or badly typed attribute still uses up a number.
        long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();

        // Source must be non-null, because its resource id builds the equipment root below. Both
        // MOIDs are later passed together to resolveLocation and resolveAggregation.
        MOID source = (MOID)notifAtts.getValue("Source");
        MOID reference = (MOID) notifAtts.getValue("Reference");


        // Each getAttribute(...).getValue() chain expects the attribute to be present, and each
        // cast expects its exact type, so a Long here would throw ClassCastException.
        Integer severityV  = (Integer)notifAtts.getAttribute("Severity").getValue();
        Integer probCause  = (Integer)notifAtts.getAttribute("ProbableCause").getValue();

        // resolve values
        Severity severity = resolveSeverity( severityV );
        String    cause   = resolveProbCause( probCause );
        // The alarm id comes from the same probable cause code as the cause text, not from a
        // separate attribute.
        String    almId   = resolveAlarmId( probCause );
        // The equipment root always has the object id "eqroot", with the caller's class name and
        // the source's resource id, so alarms from one resource share one root MOID.
        MOID      neRoot  = new MOID(rootClazz, "eqroot", source.getResourceId());


        String probCauseQ = (String)notifAtts.getAttribute("ProbableCauseQualifier").getValue();
        String addTxt = (String)notifAtts.getAttribute("AdditionalText").getValue();
        Date neTs = (Date)notifAtts.getAttribute("TimeStamp").getValue();

        // This NE sequence number is stored next to seqNr, which remains the notification's own
        // sequence number.
        Long neSeqInt = (Long)notifAtts.getAttribute("SequenceNumber").getValue();

        AlarmNotification almNot =
                AlarmNotificationFactory.createNotification(source, seqNr, severity, cause, true);
        almNot.setMeMoid(neRoot);
        almNot.setAlarmId(almId);
        almNot.setAdditionalText(addTxt);
        almNot.setProbCauseQual(probCauseQ);
        // getTime gives epoch milliseconds, and a null TimeStamp throws here, after the
        // notification has already been built.
        almNot.setNeTimeStamp(neTs.getTime());
        almNot.setNeSequenceNumber(neSeqInt);
        // EMS time is read when the trap is mapped. For example, a trap stamped by the NE and
        // mapped 250 ms later has an EMS time 250 ms greater than its NE time.
        almNot.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());

        // Location and aggregation depend on both source and reference. Layer rate comes from the
        // attributes or the source, and alarm type and clearability come from the cause code
        // alone.
        almNot.setLocation(resolveLocation(source, reference));
        almNot.setDefinedAggregation(resolveAggregation(source, reference));
        almNot.setLayerRate(resolveLayerRate(notifAtts, source));
        almNot.setAlarmType(resolveAlarmType(probCause));
        almNot.setClearable(isClearable(probCause));

        // Native values are built from the whole list, so they include Source, Reference and every
        // other attribute except Id.
        almNot.setNativeValues(getNativeValues(notifAtts));
        almNot.setReference(reference);

        return almNot;
    }


    /**
     * Maps an event trap entry to a Notification object.
     *
     * @param notifAtts  Trap attribute values.
     * @param rootClazz  Equipment root class name.
     * @return the event Notification object.
     */
    public Notification mapEventEntry(MoAttributeList notifAtts, String rootClazz) {

        long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();

        // Unlike mapAlarmEntry, no severity, location, aggregation or layer rate is resolved for
        // events.
        MOID source = (MOID)notifAtts.getAttribute("Source").getValue();
        MOID neRoot = new MOID(rootClazz, "eqroot", source.getResourceId());

        // EventCause takes the place of a probable cause: it supplies both the description text
        // and the event id.
        Integer probCause  = (Integer)notifAtts.getAttribute("EventCause").getValue();

        String    cause   = resolveProbCause( probCause );
        String    almId   = resolveAlarmId( probCause );

        String addTxt = (String)notifAtts.getAttribute("AdditionalText").getValue();
        Date neTs = (Date)notifAtts.getAttribute("TimeStamp").getValue();

        Long neSeqInt = (Long)notifAtts.getAttribute("SequenceNumber").getValue();

        Integer eventType = (Integer)notifAtts.getAttribute("EventType").getValue();
        String eventTypeStr = EVENT_TYPES.get(eventType);
        // A type code with no entry in EVENT_TYPES is shown as "?" instead of null.
        if(eventTypeStr == null) {
            eventTypeStr = "?";
        }

        EventNotification evNot = new EventNotification(source, seqNr);
        evNot.setMeMoid(neRoot);
        evNot.setEventId(almId);
        evNot.setDescription(cause);
        evNot.setEventType(eventTypeStr);
        evNot.setAdditionalText(addTxt);
        evNot.setNeTimeStamp(neTs.getTime());
        evNot.setNeSequenceNumber(neSeqInt);
        evNot.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());

        evNot.setNativeValues(getNativeValues(notifAtts));
        return evNot;
    }


    /**
     * Maps a protection switch event trap entry to a Notification object.
     *
     * @param notifAtts  Trap attribute values.
     * @param rootClazz  Equipment root class name.
     * @return the event Notification object.
     */
    public Notification mapPsEventEntry(MoAttributeList notifAtts, String rootClazz) {

        long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();

        MOID source = (MOID)notifAtts.getAttribute("Source").getValue();
        MOID neRoot = new MOID(rootClazz, "eqroot", source.getResourceId());

        Integer nid = (Integer)notifAtts.getAttribute("NotificationId").getValue();
        // The notification id, not a cause code, is the key used to resolve the switch id.
        String almId = resolveAlarmId(nid);
        Date neTs = (Date)notifAtts.getAttribute("TimeStamp").getValue();
        Long neSeqInt = (Long)notifAtts.getAttribute("SequenceNumber").getValue();
        String addTxt = (String)notifAtts.getAttribute("AdditionalText").getValue();
        MOID swTo = (MOID)notifAtts.getAttribute("SwitchToMO").getValue();
        MOID swFr = (MOID)notifAtts.getAttribute("SwitchAwayFromMO").getValue();
        Integer swReason = (Integer)notifAtts.getAttribute("SwitchReason").getValue();
        Integer swType = (Integer)notifAtts.getAttribute("SwitchType").getValue();
        // Unlike mapEventEntry, a reason or type code with no map entry is stored as null rather
        // than replaced.
        String swReasonStr = SWITCH_REASONS.get(swReason);
        String swTypeStr = SWITCH_TYPES.get(swType);

        ProtectionSwitchNotification psNot =
                new ProtectionSwitchNotification(source, seqNr);
        psNot.setMeMoid(neRoot);
        psNot.setNeTimeStamp(neTs.getTime());
        psNot.setSwitchId(almId);
        psNot.setNeSequenceNumber(neSeqInt);
        psNot.setAdditionalText(addTxt);
        psNot.setSwitchToMO(swTo);
        psNot.setSwitchFromMO(swFr);
        psNot.setSwitchReason(swReasonStr);
        psNot.setSwitchType(swTypeStr);
        psNot.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
        psNot.setNativeValues(getNativeValues(notifAtts));
        return psNot;
    }


    /**
     * Maps a TMN trap entry to a Notification object.
     *
     * @param notifAtts  Trap attribute values.
     * @param rootClazz  Equipment root class name.
     * @return a TMN Notification object.
     */
    public Notification mapTMNEntry(MoAttributeList notifAtts, String rootClazz) {

        Notification notification = null;

        long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();

        MOID source = (MOID)notifAtts.getAttribute("Source").getValue();

        String addTxt = (String)notifAtts.getAttribute("AdditionalText").getValue();
        Date neTs = (Date)notifAtts.getAttribute("TimeStamp").getValue();
        Long neSeqInt = (Long)notifAtts.getAttribute("SequenceNumber").getValue();

        Integer nId = (Integer)notifAtts.getAttribute("NotificationId").getValue();

        // The switch unboxes the Integer, so a null NotificationId throws NullPointerException.
        // Codes 1, 2 and 3 build OCNotification, ODNotification and AVCNotification, and the last
        // of these gets an empty attribute list.
        switch(nId) {
        case 1:
                notification = new OCNotification(source, seqNr, 1);
                break;
        case 2:
                notification = new ODNotification(source, seqNr, 1);
                break;
        case 3:
                notification = new AVCNotification(source, seqNr, new AttributeList(), 1);
                break;
        default:
                logger.error("mapTMNEntry: Got wrong NotificationId:" + nId);
                // Any other code is logged and returns null, so callers must allow a null result,
                // and the sequence number drawn above is still used up.
                return null;
        }

        // Only the fields shared by all three types are set: no root MOID and no native values,
        // unlike the other mappers.
        notification.setAdditionalText(addTxt);
        notification.setNeTimeStamp(neTs.getTime());
        notification.setNeSequenceNumber(neSeqInt);
        notification.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
        return notification;
    }


    /**
     * Get the attributes from the trap in string format.
     *
     * @param attList  Trap attribute values.
     * @return a String map containing the attribute values.
     */
    protected Map<String, String> getNativeValues(MoAttributeList attList) {

        Map<String, String> nativeMap = new HashMap<String, String>();
        Attribute attr;
        String newval = null;
        String aname;

        StringBuilder nvs = new StringBuilder();
        // For example, attributes Id, Source and Severity=3 give the two header lines, a blank
        // line, then "Source:<class> (<index>)" and "Severity:3", each ending in a newline.
        nvs.append("NATIVE TRAP-VALUES\n\n");
        nvs.append("(Resynched)\n");
        for (int i = 0; i < attList.size(); i++) {
            attr = attList.getAttribute(i);
            aname = attr.getName();

            // Id is left out, and every other attribute becomes one "name:value" line in list
            // order.
            if(!"Id".equals(aname)) {
                nvs.append(aname);
                nvs.append(":");
                Object avalue = attr.getValue();
                // A null MOID prints "---". Otherwise the text is the class name after its last
                // dot plus the index part in parentheses when there is one; for example, class
                // a.b.Port with index 1.2 gives "Port (1.2)". A name with no dot is kept whole,
                // since lastIndexOf returns -1 and the substring starts at 0.
                if (avalue instanceof MOID) {
                    MOID m = (MOID) avalue;
                    if(m.isNull()) {
                        nvs.append("---");
                    } else {
                        newval = m.getClassname();
                        if (newval != null) {
                            newval = newval.substring(newval.lastIndexOf(".") + 1);
                        } else {
                            log.error("Unable to map correct. MOID corrupted:" + m);
                            newval = "null";
                        }
                        String idx = MOIDUtil.getIndexPart(m);
                        if (idx != null) {
                            newval += " (" +  MOIDUtil.getIndexPart(m)+ ")";
                        }
                        nvs.append(newval);
                    }
                } else {
                    // StringBuilder.append(Object) writes "null" for a null value, so a missing
                    // value still produces a line.
                    nvs.append(attr.getValue());
                }
                nvs.append("\n");
            }
        }
        // All lines go into a single entry under "NativeValues", so the returned map holds exactly
        // one entry, even for an empty list.
        nativeMap.put("NativeValues", nvs.toString());

        return nativeMap;
    }


    /**
     * Resolves the LayerRate.
     *
     * @param atts  Attribute list.
     * @param source  The source MOID.
     * @return the LayerRate.
     */
    protected LayerRate resolveLayerRate(AttributeList atts, MOID source)
    {
        LayerRate lr = null;

        // Any Number is accepted and narrowed with shortValue, so a value outside the short range
        // wraps before lookup; for example, 65537 becomes 1.
        Number lrV = (Number)atts.getValue("LayerRate");

        if (lrV != null) {
            try {
                // An unknown code is logged and mapped to LR_Not_Applicable, which is non-null, so
                // the source-based fallback below is skipped.
                lr = LayerRate.from_short(lrV.shortValue());
            } catch(IllegalArgumentException e) {
                logger.error("Unable to create LayerRate from '" + lrV + "'");
                lr = LayerRate.LR_Not_Applicable;
            }
        }
        // Only a missing or null LayerRate attribute reaches the overload that resolves from the
        // source MOID.
        if (lr == null) {
            // try specific mapper
            lr = resolveLayerRate(source);
        }
        return lr;
    }
}
