package no.dravivio.il.xmlrpc.eventsync;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * This is the superclass of the various delivery methods / address types that can be used.
 *
 */

public abstract class NotificationSubscriptionHandler implements NotificationListener 
{
	protected static Logger log = Logger.getLogger ();

	protected ManagedResource resource = null;
	protected int subscribedPort = -1;
	protected String remoteAddress = null;
	
	/** Constructor */
	public NotificationSubscriptionHandler(ManagedResource resource) {
		this.resource = resource;
	}

    /**
     * Setup listening for notification
     */
    public void startup() {
    	ServiceLocator sl = ServiceLocator.getInstance ();
        // The lookup passes true here and false in shutdown, so startup relies on the handler
        // being present while shutdown tolerates its absence.
        NotificationHandler nh = (NotificationHandler) sl.lookup ("NotificationHandler", true);
        nh.addNotificationListener(this, getNotificationFilter (), null);
    }

    /**
     * Stop listening
     */
    public void shutdown() {
    	ServiceLocator sl = ServiceLocator.getInstance ();
        NotificationHandler nh = (NotificationHandler) sl.lookup ("NotificationHandler", false);
        // Removal is skipped if the notification handler is missing or not ready, which lets
        // shutdown run safely during service teardown.
        if(nh != null && ((BaseService)nh).isReady ()) nh.removeNotificationListener(this);
    }
    
    /**
     * Returns the filter to use when registering as listener for notifications
     */
    protected abstract NotificationFilter getNotificationFilter();

    /**
     * Add a subscription
     */
	public void addSubscription(String remoteAddress, Set<Integer> udpPorts) {
		// Will add sub for first port added in set.
		if(!udpPorts.isEmpty()) {
			// Only the first port the set's iterator yields is used; for an unordered set this
			// need not be the lowest port, and an empty set adds nothing.
			Integer port= udpPorts.iterator().next();
			addSubscription(remoteAddress, port.intValue());
		}
	}
	

    /**
     * Add a subscription (called by addSubscription(String, Set) and handleNotification())
     */
	protected abstract boolean addSubscription(String remoteAddress, int udpPort);
	
	
    /**
     * Remove a subscription
     */
	public boolean removeSubscription(String remoteAddress) {
		
		// A value of -1 means no port has been recorded yet, so nothing is removed and false is
		// returned.
		if (subscribedPort != -1) {
			return removeSubscription(remoteAddress, subscribedPort);
		} else {
			return false;
		}
	}
	
    /**
     * Remove a subscription (called by the removeSubscription() method)
     */
	protected abstract boolean removeSubscription(String remoteAddress, int udpPort);
	
    /**
     * Return the subscription as a MoAttributeList
     */
	protected abstract MoAttributeList getSubscription(String remoteAddress, int udpPort);
	
	/**
	 * Called to signal that a notification has arrived
	 */
	public void handleNotification (Notification notification, java.lang.Object handback) {
		try {
			// A notification triggers a refresh only after a subclass has recorded both an address
			// and a port, so a handler with no subscription yet ignores notifications.
			if (remoteAddress != null && subscribedPort != -1) {
				addSubscription(remoteAddress, subscribedPort);
			}
		} catch (EquipmentCommunicationException ece) {
			// ignored
		}
	}
	
	/**
	 * Each notification is handled on its own, so a batch of n notifications can trigger n
	 * subscription refreshes.
	 */
	public void handleNotifications (List<Notification> notifications, java.lang.Object handback) {
        for (Iterator<Notification> iter = notifications.iterator(); iter.hasNext(); ) {
            Notification element = iter.next();
            handleNotification(element, handback);
        }
    }

}
