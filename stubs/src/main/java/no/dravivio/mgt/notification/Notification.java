// Stand-in for the host's notification base type.
package no.dravivio.mgt.notification;

public class Notification {
}
