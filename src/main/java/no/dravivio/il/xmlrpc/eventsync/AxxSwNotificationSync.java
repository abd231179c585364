/*
 * Sets up four notification sync sources for one managed resource: alarm, event, protection switch
 * and TMN. Each source is a LogSource that names a log bean class, that log's entry class and an
 * oid prefix. Each source also lists the entry attributes to read: the four shared ones first,
 * then the log's own. Entries read through any source are turned into notifications by one
 * BaseTrapMapper, which all four sources share and which is created on first use.
 */
package no.dravivio.il.xmlrpc.eventsync;

import no.dravivio.common.eventsynch.SyncSource;
import no.dravivio.il.xmlrpc.strategy.BaseTrapMapper;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.Notification;

/**
 * The notification streams of the NE type AXXSW: each stream's log holds its last sequence number
 * (attribute LastSequenceNumber) and its entries by sequence number, read through the mapping and
 * turned into notifications by BaseTrapMapper.
 */
public class AxxSwNotificationSync extends AbstractNotificationSyncImpl {

	/**
	 * Prefixed to the log name to form both bean class names, e.g. "AlarmLog" gives
	 * no.dravivio.im.axxsw.AlarmLog and no.dravivio.im.axxsw.AlarmLogEntry.
	 */
	private static final String NS = "no.dravivio.im.axxsw.";
	/**
	 * These come first in every source's attribute list, ahead of the log's own attributes.
	 */
	private static final String[] COMMON = { "Source", "AdditionalText", "TimeStamp", "SequenceNumber" };

	private BaseTrapMapper mapper;

	public AxxSwNotificationSync(ManagedResource resource, String rootClazz) {
		super(resource, rootClazz);
	}

	/**
	 * Synchronized so that concurrent first calls build only one mapper; it is built from the
	 * resource's equipment type, so the resource must be usable when mapping starts.
	 */
	private synchronized BaseTrapMapper mapper() {
		if (mapper == null) {
			mapper = new BaseTrapMapper(resource.getEquipmentType());
		}
		return mapper;
	}

	protected SyncSource getAlarmSource() {
		return new LogSource("AlarmLog", "301:", "Severity", "ProbableCause", "ProbableCauseQualifier");
	}

	protected SyncSource getEventSource() {
		return new LogSource("EventLog", "303:", "EventCause", "EventType");
	}

	protected SyncSource getProtSwitchSource() {
		return new LogSource("PSLog", "305:", "NotificationId", "SwitchToMO", "SwitchAwayFromMO", "SwitchReason",
				"SwitchType");
	}

	protected SyncSource getTMNNotifSource() {
		return new LogSource("TmnLog", "307:", "NotificationId");
	}

	/**
	 * One log: the bean class of the log and, with "Entry" added, of its entries.
	 */
	private class LogSource extends AbstractSyncSource {

		private String log;
		private String entryOid;
		private String[] attributes;

		/**
		 * The attribute array joins the shared attributes and the log's own, e.g. TmnLog gets 4 +
		 * 1 = 5 names ending in NotificationId.
		 */
		LogSource(String log, String entryOid, String... own) {
			this.log = log;
			this.entryOid = entryOid;
			attributes = new String[COMMON.length + own.length];
			System.arraycopy(COMMON, 0, attributes, 0, COMMON.length);
			System.arraycopy(own, 0, attributes, COMMON.length, own.length);
		}

		protected String getLogClass() {
			return NS + log;
		}

		protected String getLogOid() {
			// Lower-cases the log name, e.g. "PSLog" gives "pslog".
			return log.toLowerCase();
		}

		protected String getLogEntryClass() {
			return NS + log + "Entry";
		}

		protected String getLogEntryOid() {
			return entryOid;
		}

		protected String[] getLogEntryAttributes() {
			return attributes;
		}

		protected Notification mapToNotification(MoAttributeList attributes, String clazz) {
			// The parameter attributes hides the field of the same name; any log name other than
			// the first three, here only "TmnLog", is mapped as a TMN entry.
			switch (log) {
				case "AlarmLog":
					return mapper().mapAlarmEntry(attributes, clazz);
				case "EventLog":
					return mapper().mapEventEntry(attributes, clazz);
				case "PSLog":
					return mapper().mapPsEventEntry(attributes, clazz);
				default:
					return mapper().mapTMNEntry(attributes, clazz);
			}
		}
	}
}
