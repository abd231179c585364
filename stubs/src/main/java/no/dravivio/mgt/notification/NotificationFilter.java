// Stand-in for the host's notification filter type: which notifications a listener wants.
package no.dravivio.mgt.notification;

public interface NotificationFilter {

	boolean isNotificationEnabled(Notification notification);
}
