package no.dravivio.il.xmlrpc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

/**
 * Maps a <CODE>XmlTrapNotification</CODE> to a <CODE>Notification</CODE> and
 * passes it on to the registered listeners.
 */
public class XmlTrapNotificationMapper extends AbstractNotificationMapper {

	public static final Logger logger = Logger.getLogger();
	/**
	 * Selects which data key resolveAlarmedMOID reads the MOID from.
	 */
	public static final int MOID_SOURCE = 1;
	public static final int MOID_SWFROM = 2;
	public static final int MOID_SWTO = 3;
	public static final int MOID_CONN = 4;
	/**
	 * Selects which data key resolveProbCause reads, and how the value is turned into text.
	 */
	public static final int CAUSE_ALARM = 1;
	public static final int CAUSE_EVENT = 2;
	public static final int CAUSE_PRSW = 3;
	/**
	 * Selects which data key and lookup table resolveEventType uses.
	 */
	public static final int EVTYPE_EVENT = 1;
	public static final int EVTYPE_PRSW = 2;


	/**
	 * Keys are data tags whose values are reshaped by convertDCBKLM; only the keys are used, and
	 * the values are placeholders.
	 */
	private static final Map<String,Object> DCBKLM_TAGS = new HashMap<String, Object>();


	protected List<NotificationListener> notifHandlers;
	protected RID rid = null;
	/**
	 * Constructor.
	 * @param rid Rid of NE whose notification is being mapped
	 */
	public XmlTrapNotificationMapper(RID rid,String eqType) {
		super(eqType);

		// The map is static, so every instance fills the same map again; putting a key that is
		// already there changes nothing.
		DCBKLM_TAGS.put("dcbklm", new Object());
		DCBKLM_TAGS.put("aenddcbklm", new Object());
		DCBKLM_TAGS.put("benddcbklm", new Object());
		DCBKLM_TAGS.put("a1enddcbklm", new Object());
		DCBKLM_TAGS.put("b1enddcbklm", new Object());
		DCBKLM_TAGS.put("bcdcbklm", new Object());
		DCBKLM_TAGS.put("oduindex", new Object());


		notifHandlers = new ArrayList<NotificationListener>();
		this.rid = rid;
	}

	public void addNotificationListener(NotificationListener handler) {
		notifHandlers.add(handler);
	}

	public void removeNotificationListener(NotificationListener handler) {
		notifHandlers.remove(handler);
	}

	/**
	 * Exceptions thrown while mapping are logged and the trap is dropped. Listeners only see
	 * successfully mapped notifications, and they are called in the order they were registered.
	 */
	public void mapXmlTrapNotification(XmlTrapNotification xtn) {

		Notification notif = null;
		try {
	                // Types 1 and 2 become alarms, 3 becomes an event, 4 becomes a protection
	                // switch, and 5 to 7 become system notifications; any other type is treated as
	                // an event.
	                switch (xtn.getXmlTrapNotificationType()) {
        	        case 1:
                	case 2:
                	        notif = mapToAlarmNotification(xtn);
                	        break;
                	case 3:
                	        notif = mapToEventNotification(xtn);
                	        break;

			case 4:
				notif = mapToSwitchNotification(xtn);
				break;
			case 5:
			case 6:
			case 7:
			        notif = mapToSystemNotification(xtn);
        	                break;
        	        default: // Unknown message type, handle message as an event
                        	notif = mapToEventNotification(xtn);
			}
		}catch (Exception ex) {
			logger.warn("mapXmlTrapNotification failed [" + rid + "]" ,ex);
		}

		if (notif != null) {
			// A listener that throws stops delivery to the listeners after it, because only the
			// mapping step is inside the try.
			for (int i = 0; i < notifHandlers.size(); i++) {
				NotificationListener handler = notifHandlers.get(i);
				handler.handleNotification(notif, null);
			}
		}
	}

	/**
	 * Maps an notification to an <CODE>AlarmNotification</CODE>.
	 * @param xtn <CODE>XmlTrapNotification</CODE> to map.
	 * @return Returns the mapped notification.
	 */
	protected Notification mapToAlarmNotification(XmlTrapNotification xtn) {
		MOID rootMoid = new MOID(getRootMoidClass(), getRootMoidOid(), rid);
		// Each mapped notification takes a new EMS sequence number, separate from the NE sequence
		// number set below.
		long sqn = SequenceNumberGenerator.getInstance().getSequnceNumber();

		MOID alarmedMOID = resolveAlarmedMOID(xtn, rid,MOID_SOURCE);
		// An alarm whose source cannot be decoded is reported against the network element root
		// instead.
		if (alarmedMOID==null) {
			alarmedMOID = rootMoid;
		}
		AlarmNotification notif = null;
		// Type 1 alarms are clearable and type 2 alarms are not; nothing else differs between
		// them.
		if (xtn.getXmlTrapNotificationType()==1) {
			notif = AlarmNotificationFactory.createNotification(alarmedMOID, sqn);
			notif.setClearable(true);
		}else {
			notif = AlarmNotificationFactory.createNotification(alarmedMOID, sqn);
			notif.setClearable(false);
		}
		notif.setMeMoid(rootMoid);
		notif.setAlarmId(resolveAlarmId(xtn));
		notif.setAdditionalText(resolveAddTxt(xtn));
		notif.setSeverity(resolveSeverity(xtn));
		notif.setProbableCause(resolveProbCause(xtn,CAUSE_ALARM));
		notif.setProbCauseQual(resolveProbCauseQual(xtn));
		notif.setNeTimeStamp(resolveNeTimeStamp(xtn));
		notif.setNeSequenceNumber(resolveNeSeqNr(xtn));
		notif.setLocation(resolveAlarmLocation(alarmedMOID,xtn));
		notif.setDefinedAggregation(resolveAggregation(alarmedMOID, xtn));
		notif.setLayerRate(resolveLayerRate(alarmedMOID,xtn));
		notif.setAlarmType(resolveAlarmType(xtn));
		notif.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
		notif.setReference(resolveReference(alarmedMOID,xtn));
		if (mapNatives()) {
			notif.setNativeValues(getNativeValues(xtn));
		}
		return notif;
	}

	private String resolveAlarmType(XmlTrapNotification xtn) {
		String alarmCauseKey = dataHolder.getConstant("KEY_SNMP_PBC");
		Integer pbc = (Integer) xtn.getDataEntry(alarmCauseKey);
		return resolveAlarmType(pbc);
	}

	/**
	 * All trap entries are gathered into a single text under the key "NativeValues", one
	 * "key:value" line each. Where a constant is configured for a key, that constant is shown
	 * instead of the raw key.
	 */
	protected Map<String,String> getNativeValues(XmlTrapNotification xtn) {
		Map<String, String> nativeMap = new HashMap<String, String>();
		StringBuilder nvs = new StringBuilder();
		nvs.append("NATIVE TRAP-VALUES\n\n");
		Map<String,Object> dataMap =  xtn.getDataMap();

		Iterator<Map.Entry<String,Object>> iterator = dataMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String,Object> entry = iterator.next();
			String key = entry.getKey();
			String mappedOid = dataHolder.getConstant(key);
			if (mappedOid!=null) {
				key = mappedOid;
			}
			nvs.append(key).append(":").append(entry.getValue()).append("\n");
		}
		nativeMap.put("NativeValues", nvs.toString());
		return nativeMap;
	}

	/**
	 * Maps an notification to an <CODE>EventNotification</CODE>.
	 * @param xtn <CODE>XmlTrapNotification</CODE> to map.
	 * @return Returns the mapped notification.
	 */
	protected Notification mapToEventNotification(XmlTrapNotification xtn) {
		MOID rootMoid = new MOID(getRootMoidClass(), getRootMoidOid(), rid);
		long sqn = SequenceNumberGenerator.getInstance().getSequnceNumber();
		MOID alarmedMOID = resolveAlarmedMOID(xtn, rid, MOID_SOURCE);
		if (alarmedMOID==null) {
			alarmedMOID = rootMoid;
		}
		EventNotification notif = new EventNotification(alarmedMOID, sqn);
		notif.setMeMoid(rootMoid);
		notif.setEventId(resolveAlarmId(xtn));
		notif.setDescription(resolveProbCause(xtn, CAUSE_EVENT));
		notif.setNeTimeStamp(resolveNeTimeStamp(xtn));
		notif.setNeSequenceNumber(resolveNeSeqNr(xtn));
		notif.setAdditionalText(resolveAddTxt(xtn));
		notif.setEventType(resolveEventType(xtn,EVTYPE_EVENT));
		if (mapNatives()) {
			notif.setNativeValues(getNativeValues(xtn));
		}
		return notif;
	}

	/**
	 * Maps an notification to an <CODE>ProtectionSwitchNotification</CODE>.
	 * @param xtn <CODE>XmlTrapNotification</CODE> to map.
	 * @return Returns the mapped notification.
	 */
	protected Notification mapToSwitchNotification(XmlTrapNotification xtn) {
		MOID rootMoid = new MOID(getRootMoidClass(), getRootMoidOid(), rid);
		long sqn = SequenceNumberGenerator.getInstance().getSequnceNumber();

		MOID alarmedMOID = resolveAlarmedMOID(xtn, rid, MOID_SOURCE);
		if (alarmedMOID==null) {
			alarmedMOID = rootMoid;
		}


		ProtectionSwitchNotification notif = new ProtectionSwitchNotification(alarmedMOID, sqn);
		notif.setMeMoid(rootMoid);
		notif.setNeTimeStamp(resolveNeTimeStamp(xtn));
		notif.setSwitchId(resolveAlarmId(xtn));
		notif.setNeSequenceNumber(resolveNeSeqNr(xtn));
		notif.setAdditionalText(resolveAddTxt(xtn));
		// Switch-to and switch-from fall back to the root MOID when their entries are missing, but
		// may be null when decoding fails.
		notif.setSwitchToMO(resolveAlarmedMOID(xtn,rid,MOID_SWTO));
		notif.setSwitchFromMO(resolveAlarmedMOID(xtn, rid, MOID_SWFROM));
		notif.setSwitchReason(resolveProbCause(xtn, CAUSE_PRSW));
		notif.setSwitchType(resolveEventType(xtn,EVTYPE_PRSW));
		notif.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
		if (mapNatives()) {
			notif.setNativeValues(getNativeValues(xtn));
		}
		return notif;
	}

	/**
	 * Maps an system notification to an corresponding Notification object.
	 * @param xtn <CODE>XmlTrapNotification</CODE> to map.
	 * @return Returns the mapped notification.
	 */
	protected Notification mapToSystemNotification(XmlTrapNotification xtn) {

		long sqn = SequenceNumberGenerator.getInstance().getSequnceNumber();

		MOID alarmedMOID = resolveAlarmedMOID(xtn, rid, MOID_SOURCE);

		// Object created, deleted and attribute-change notifications need a decoded source.
		// Without one, the trap is mapped as an event against the root instead.
		if (alarmedMOID != null) {
			Notification notif = null;
			switch (xtn.getXmlTrapNotificationType()) {
			case 5 :
				notif = new OCNotification(alarmedMOID, sqn, 1);
				break;
			case 6 :
				notif = new ODNotification(alarmedMOID, sqn, 1);
				break;
			case 7 :
				// The attribute change is sent with an empty attribute list; only the source and
				// the sequence numbers are carried.
				notif = new AVCNotification(alarmedMOID, sqn, new AttributeList(), 1);
				break;
			}

			if (notif != null) {
				notif.setNeSequenceNumber(resolveNeSeqNr(xtn));
				return notif;
			}
		}

		return mapToEventNotification(xtn);
	}

	/** Class name of EMS MO which represents the network element. */
	public String getRootMoidClass() {
		return dataHolder.getConstant("KEY_EQ_ROOT_CLASS");
	}

	/** OID of EMS MO which represents the network element. */
	public String getRootMoidOid() {
		return "eqroot";
	}

	/**
	 * Gets the MOID of the affected EMS object.
	 * <p>
	 * This method use <CODE>KEY_SNMP_SOURCE</CODE> as the key to get the
	 * MOID of the source

	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to construct a suitable <CODE>MOID</CODE>
	 * @param _rid The RID of the NE that sent the notification.
	 * @param type Type of MOID about to be resolved, same constant as used by the parsing of the OID
	 * @return Returns the MOID of the affected EMS object, or null on failure.
	 */
	protected MOID resolveAlarmedMOID(XmlTrapNotification xtn, RID _rid, int type) {

		// The source key is the default; only MOID_SWFROM and MOID_SWTO switch to their own data
		// keys.
		String readEntry = dataHolder.getConstant("KEY_SNMP_SOURCE");
		switch (type) {
		case MOID_SWFROM:
			readEntry = dataHolder.getConstant("KEY_SNMP_SWFROM");
			break;
		case MOID_SWTO:
			readEntry = dataHolder.getConstant("KEY_SNMP_SWTO");
			break;
		}

		String moidStr = (String)xtn.getDataEntry(readEntry);

		// A missing entry gives the root MOID, while a present entry that cannot be decoded gives
		// null, so callers must still check for null.
		if (moidStr != null) {
			return (decode_MOID_String(moidStr, _rid));
		} else {
			logger.warn("Unable to get information about alarmed MOID " + rid);
		}

		return new MOID(getRootMoidClass(), getRootMoidOid(), rid);
	}

	/**
	 * Gets the alarm location from the referenced MO.
	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to construct a suitable <CODE>MOID</CODE>
	 * @return Returns the location resolved from the source and the referenced EMS object.
	 */
	protected AlarmLocation resolveAlarmLocation(MOID source, XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_REF");
		String refStr = (String)xtn.getDataEntry(readEntry);
		MOID ref = null;
		if (refStr != null) {
			// The reference is decoded with a null RID here, unlike resolveAggregation and
			// resolveReference, which use the alarmed MOID's RID.
			ref = decode_MOID_String(refStr, null);
		}
		return resolveLocation(source, ref);
	}

	/**
	 * Helper method to resolve alarmId.
         * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
         * data required to get the id.
	 * @return Returns the alarm id from the trap, or a default when the alarmId cannot be generated.
	 */
	protected String resolveAlarmId(XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_NOTIFID");
		Integer almId = (Integer)xtn.getDataEntry(readEntry);
		if (almId != null) {
			// Element 2 of the notification data row is the alarm id. A missing row, like a
			// missing entry, falls back to "1.1.1".
			String[] almIdStr = dataHolder.getNotificationData(almId);
			return (almIdStr == null) ? "1.1.1" : almIdStr[2];
		}
		logger.warn("Unable to resolve AlarmId");
		return "1.1.1";
	}

	/**
	 * Helper method to resolve NE Time stamp
 	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to get the timestamp.
	 * @return Returns the timestamp in ms, or a default value if not possible
	 */
	protected long resolveNeTimeStamp(XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_NETIME");
		Integer neTime = (Integer)xtn.getDataEntry(readEntry);
		if (neTime != null) {
			// The NE sends its timestamp in seconds and it is turned into milliseconds, e.g. 1700
			// becomes 1700000. When it is missing, the local clock is used.
			return neTime.longValue() * 1000L;
		}
		logger.warn("Unable to resolve NE timestamp.");
		return Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Helper method to resolve PBQ (ProbCauseQual).
	 * @param xtn <CODE>XmlTrapNotification</CODE> to map.
    	 * @return Returns the prob cause qual from the trap.
   	 */
	protected String resolveProbCauseQual(XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_PBCQ");
		String pbcq = (String)xtn.getDataEntry(readEntry);
		if (pbcq != null) {
		  return pbcq;
		}
		logger.warn("Unable to resolve PBQ.");
		return "?";
	}

	/**
	 * Helper method to resolve severity.
	 * @param xtn <CODE>XmlTrapNotification</CODE> to map.
	 * @return Returns the severity from the trap.
	 */
	protected Severity resolveSeverity(XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_SEVERITY");
		Integer severity = (Integer)xtn.getDataEntry(readEntry);
		if (severity != null) {
			return resolveSeverity(severity);
		}
		logger.warn("Unable to resolve sererity. Value was null.");
		return Severity.SEVERITY_INDETERMINATE;
	}

	/**
	 * Helper method to resolve the NE Sequence Number.
         * @param xtn <CODE>XmlTrapNotification</CODE> to map.
         * @return Returns the ne sequence number from the trap.
	 */
	protected long resolveNeSeqNr(XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_SEQNR");
		// The sequence number entry must be a Long; an Integer stored under this key would make
		// the cast throw.
		Long neSeq = (Long)xtn.getDataEntry(readEntry);
		if (neSeq != null) {
			return neSeq;
		}
		logger.warn("Unable to resolve NE seqnr");
		return 0;
	}

	/**
	 * Resolve the Notification Probable Cause.
	 * 
	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to resolve a suitable Probable Cause
	 * @return Returns the Probable Cause of the affected EMS object, or a default value on failure.
	 */
	protected String resolveProbCause(XmlTrapNotification xtn, int type) {
		switch (type) {
			case CAUSE_ALARM: {
				String alarmCauseKey = dataHolder.getConstant("KEY_SNMP_PBC");
				Integer pbc = (Integer)xtn.getDataEntry(alarmCauseKey);
				return resolveProbCause(pbc);
			}
			case CAUSE_EVENT: {
				String evntCauseKey = dataHolder.getConstant("KEY_SNMP_EVCAUSE");
				Integer evc = (Integer)xtn.getDataEntry(evntCauseKey);
				return resolveProbCause(evc);
			}
			// A switch reason that is not in SWITCH_REASONS is shown as its number in parentheses,
			// e.g. 9 becomes "(9)".
			case CAUSE_PRSW: {
				String psCauseKey = dataHolder.getConstant("KEY_SNMP_SWREASON");
				Integer swr = (Integer)xtn.getDataEntry(psCauseKey);
				if (swr != null) {
					String swrStr = SWITCH_REASONS.get(swr);
					return (swrStr == null) ? "(" + swr + ")" : swrStr;
				}
			}
		}
		// Only CAUSE_PRSW with no reason entry and unknown type values reach this default.
		logger.warn("Unable to resolve PC.");
		return "---";
	}

	/**
	 * Get the Event Type.
	 * <br>
	 * Note the following type is used:
	 * 1= Event
	 * 2= PR SW 
 	 * 	
	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to resolve the Event Type
	 * @return Returns the the Event Type, or a default value on failure.
	 */
	protected String resolveEventType(XmlTrapNotification xtn, int type) {
		switch (type) {
			case EVTYPE_EVENT: {
				String evTypeKey = dataHolder.getConstant("KEY_SNMP_EVTYPE");
				Integer evType = (Integer)xtn.getDataEntry(evTypeKey);
				if (evType != null) {
					String evTypeStr = EVENT_TYPES.get(evType);
					if (evTypeStr != null) return evTypeStr;
				}
				break;
			}
			case EVTYPE_PRSW: {
				String swTypeKey = dataHolder.getConstant("KEY_SNMP_SWTYPE");
				Integer swType = (Integer)xtn.getDataEntry(swTypeKey);
				if (swType != null) {
					String swTypeStr = SWITCH_TYPES.get(swType);
					if (swTypeStr != null) return swTypeStr;
				}
			}
		}
		// Missing or unknown type codes give "---" and, unlike the other resolvers, nothing is
		// logged.
		return "---";
	}

	/**
	 * Get the Additional Information from the parsed Notification.
	 * 
	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to resolve the Additional Information
	 * @return Returns the the Additional Information, or a default value on failure.
	 */
	protected String resolveAddTxt(XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_ADDTXT");
		String addTxt = (String)xtn.getDataEntry(readEntry);
		if (addTxt != null) {
			return addTxt;
		}
		logger.warn("Unable to resolve AddTxt");
		return "";
	}

	protected LayerRate resolveLayerRate(MOID source, XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_LAYER");
		// When this equipment type has no layer key, or the trap has no layer, the layer rate is
		// taken from the source MOID. A code that LayerRate does not know gives LR_Not_Applicable.
		if (readEntry != null) {
			Integer lr = (Integer)xtn.getDataEntry(readEntry);
			if (lr != null) {
				try {
					return LayerRate.from_short(lr.shortValue());
				} catch (IllegalArgumentException e) {
					logger.error("Unable to create LayerRate from '" + lr + "'");
					return LayerRate.LR_Not_Applicable;
				}
			}
		}
		return super.resolveLayerRate(source);
	}

	/**
	 * Gets the Definded aggregation Mo id.
	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to construct a suitable <CODE>MOID</CODE>
	 * @return Returns the MOID of the referenced EMS object, or null on failure.
	 */
	protected MOID resolveAggregation(MOID alarmedMOID, XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_REF");
		String refStr = (String)xtn.getDataEntry(readEntry);
		MOID ref = null;
		if (refStr != null) {
			// alarmedMOID must not be null here; the mapping methods ensure this by falling back
			// to the root MOID.
			ref = decode_MOID_String(refStr, alarmedMOID.getResourceId());
		}
		return resolveAggregation(alarmedMOID, ref);
	}

		/**
	 * Gets the Referenced MO.
	 * @param xtn The <CODE>XmlTrapNotification</CODE> object that contains
	 * data required to construct a suitable <CODE>MOID</CODE>
	 * @return Returns the MOID of the referenced EMS object, or null on failure.
	 */
	protected MOID resolveReference(MOID alarmedMOID, XmlTrapNotification xtn) {
		String readEntry = dataHolder.getConstant("KEY_SNMP_REF");
		String refStr = (String)xtn.getDataEntry(readEntry);
		MOID ref = null;
		if (refStr != null) {
			ref = decode_MOID_String(refStr, alarmedMOID.getResourceId());
		}
		return ref;
	}

	/**
	 * Decides how a MO id shall be decoded to a MO id to be used as source of notifications.
	 *
	 * @param moidStr	the moid string to be decoded.
	 * @return			a MO id built according to the mapping rules, or null if none could be built.
	 */
	private MOID decode_MOID_String(String moidStr, RID _rid) {
		// The class key is the text before the first ":" (the whole string if there is none), and
		// it selects the mapping info that gives the bean class, base oid and rule.
		String clazzKey;
		String clazzOid;

		// An empty source string maps to MOID.NULL rather than to null, so callers can tell an
		// explicit empty source apart from an unknown class.
		if ("".equals(moidStr)) {
			return MOID.NULL;
		}

		clazzKey = moidStr;
		int clazzIdIdx = moidStr.indexOf(":");
		if (clazzIdIdx != -1) {
			clazzKey = moidStr.substring(0, clazzIdIdx);
		}
		XmlRpcNotificationData.NotificationSourceMappingInfo moidData;
		moidData = dataHolder.getXmlRpcMappingInfo(clazzKey);
		if (moidData != null) {
			clazzOid = parseMoidStr(moidStr, clazzIdIdx, moidData.getBaseOid(), moidData.getMappingRule());
			if (clazzOid != null) {
				return new MOID(moidData.getBeanClass(), clazzOid, _rid);
			}
		} else {
			logger.error("Unable to find config for '" + clazzKey + "', [" + moidStr + "].Mapping to default.");
		}

		// Null is returned both for an unconfigured class key and for a parse failure, and callers
		// replace it with the root MOID.
		return null;
	}

	/**
	 * Creates a MO id from a moIdStr according to the mapping rule given.
	 *
	 * @param moidStr	the moid string to be parsed
	 * @param clazzIdIdx index to the first occurance of ':' in the moid string
	 * @param mapType	mapping rule.
	 * @return			a MO id built according to the mapping rules, or null on an error.
	 */
	private String parseMoidStr(String moidStr, int clazzIdIdx, String baseOid, Integer mapType) {
		// Builds the oid by appending each value after "=" to baseOid, joined by "." and in the
		// order given. With baseOid "x" and text after the colon "a=1;b=2", the result is "x1.2".
		String value, tag;
		int eqIdx, delIdx, colIdx;

		// Rule NA_TYPE ignores the rest of moidStr, so every source of this class maps to the same oid.
		if (mapType.intValue() == XmlRpcNotificationData.NA_TYPE) {
			return baseOid;
		} else {
			// Parse the moid string and extract the moxx.oid entries in the moIdStr string
			try {
				StringBuffer buf = new StringBuffer(baseOid);
				// When there is no colon, clazzIdIdx is -1 and this keeps the whole string, so the
				// class key itself is parsed as the first element.
				String rest = moidStr.substring(clazzIdIdx+1);
				boolean done = false;
				while (!done) {
					eqIdx = rest.indexOf("=");
					delIdx = rest.indexOf(";");

					// An "=" after the next ";" belongs to a later segment, not to this one.
					if (eqIdx != -1 && (delIdx == -1 || eqIdx < delIdx)) {
						// Tag names are lowercased before the lookup, so "AEndDcbklm" and
						// "aenddcbklm" are both converted.
						tag = rest.substring(0, eqIdx).toLowerCase();
						value = (delIdx != -1) ? rest.substring(eqIdx+1, delIdx) : rest.substring(eqIdx+1);
						// Only values under a tag listed in DCBKLM_TAGS are reshaped by
						// convertDCBKLM; all others are appended unchanged.
						if (DCBKLM_TAGS.get(tag)!=null) {
							value = convertDCBKLM(value);
						}
						buf.append(value);
						if (delIdx != -1) {
							rest = rest.substring(delIdx+1);
							buf.append(".");
						} else {
							done = true;
						}
					} else {
						// Found no elements in the string, map to default.
						logger.warn("Use type NA for this entry!! [" + moidStr + "]");
						// A segment with no "=" throws away anything already appended, and the
						// result becomes baseOid cut at its first colon.
						buf.setLength(0);

						colIdx = baseOid.indexOf(":");
						if (colIdx == -1) {
							buf.append(baseOid);
						} else {
							buf.append(baseOid.substring(0, colIdx));
						}
						done = true;
					}
				}
				return buf.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Puts a "0" in front and turns every dot into "0", so "1.2.3" becomes "010203"; a value with
	 * no dots only gets the leading zero, e.g. "7" becomes "07".
	 */
	private String convertDCBKLM(String dcbklm) {
		return "0"+dcbklm.replaceAll("\\.", "0");
	}

}
