package no.dravivio.il.xmlrpc.strategy;

/**
 * The trap history of the NE type AXXSW: the entries of its alarm, event and protection switch
 * logs.
 */
public class AxxSwTrapHistoryStrategy extends AbstractTrapHistoryStrategy {

	/**
	 * These names must equal the entry classes AxxSwNotificationSync builds; the TMN log is not
	 * read here.
	 */
	protected String getAlarmLogClassname() {
		return "no.dravivio.im.axxsw.AlarmLogEntry";
	}

	protected String getEventLogClassname() {
		return "no.dravivio.im.axxsw.EventLogEntry";
	}

	protected String getProtectionSwitchLogClassname() {
		return "no.dravivio.im.axxsw.PSLogEntry";
	}
}
