// Stand-in for the host's bean container: the managed resources by RID, the descriptions of their
// objects, and the door through which notifications enter the host (handed on to the
// notification service).
package no.dravivio.mgt;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

public class MBeanContainer implements NotificationListener {

	private final Map<RID, ManagedResource> resources = new ConcurrentHashMap<RID, ManagedResource>();

	public ManagedResource getMResource(RID rid) {
		return rid == null ? null : resources.get(rid);
	}

	public void insertMResource(ManagedResource resource) {
		resources.put(resource.getRID(), resource);
	}

	public void removeMResource(RID rid) {
		resources.remove(rid);
	}

	/** The description of the object, or null when its resource is unknown. */
	public MBeanInfo getMBeanInfo(MOID moid) {
		ManagedResource resource = getMResource(moid.getResourceId());
		if (!(resource instanceof AbstractManagedResource)) {
			return null;
		}
		Mo mo = ((AbstractManagedResource) resource).getContainerDB().getMBean(moid);
		return new MBeanInfo(mo.getClass().getName(), new MBeanAttributeInfo[0]);
	}

	public void handleNotification(Notification notification, Object handback) {
		NotificationHandler handler = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", false);
		if (handler != null) {
			handler.handleNotification(notification);
		}
	}

	public void handleNotifications(List<Notification> notifications, Object handback) {
		for (Notification notification : notifications) {
			handleNotification(notification, handback);
		}
	}
}
