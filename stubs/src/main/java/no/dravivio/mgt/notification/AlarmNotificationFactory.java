// Stand-in for the host's factory of alarm notifications.
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class AlarmNotificationFactory {

	/** An alarm on source with the EMS sequence number sequenceNumber, severity indeterminate. */
	public static AlarmNotification createNotification(MOID source, long sequenceNumber) {
		return new AlarmNotification(source, sequenceNumber);
	}

	public static AlarmNotification createNotification(MOID source, long sequenceNumber, Severity severity,
			String probableCause, boolean clearable) {
		AlarmNotification alarm = new AlarmNotification(source, sequenceNumber);
		alarm.setSeverity(severity);
		alarm.setProbableCause(probableCause);
		alarm.setClearable(clearable);
		return alarm;
	}
}
