// Stand-in for the host's notification listener type.
package no.dravivio.mgt.notification;

import java.util.List;

public interface NotificationListener {

	void handleNotification(Notification notification, Object handback);

	void handleNotifications(List<Notification> notifications, Object handback);
}
