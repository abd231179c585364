// Stand-in for the host's alarm location (where on the resource the alarm is); this adapter maps
// no location, so every location is the empty one.
package no.dravivio.mgt.notification;

public class AlarmLocation {

	public String toString() {
		return "";
	}
}
