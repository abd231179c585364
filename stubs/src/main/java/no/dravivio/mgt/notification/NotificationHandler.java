// Stand-in for the host's notification service: hands each notification to the listeners whose
// filter accepts it.
package no.dravivio.mgt.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import no.dravivio.common.as.BaseService;

public class NotificationHandler extends BaseService {

	private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
		listeners.add(new Object[] { listener, filter, handback });
	}

	public void removeNotificationListener(NotificationListener listener) {
		listeners.removeIf(new Predicate<Object[]>() {
			public boolean test(Object[] l) {
				return l[0] == listener;
			}
		});
	}

	public void handleNotification(Notification notification) {
		for (Object[] l : listeners) {
			NotificationFilter filter = (NotificationFilter) l[1];
			if (filter == null || filter.isNotificationEnabled(notification)) {
				((NotificationListener) l[0]).handleNotification(notification, l[2]);
			}
		}
	}

	/** As handleNotification(notification): each listener gets the handback it registered with. */
	public void handleNotification(Notification notification, Object handback) {
		handleNotification(notification);
	}

	/** Each notification in turn, in the list's order. */
	public void handleNotifications(List<Notification> notifications, Object handback) {
		for (Notification notification : notifications) {
			handleNotification(notification);
		}
	}
}
