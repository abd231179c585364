package no.dravivio.il.xmlrpc.eventsync;

import java.net.DatagramSocket;
import java.net.InetAddress;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.axxrpc.AxxRpcPinger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Subscribes this manager to the traps of an NE of the type AXXSW: a row of the NE's trap
 * destination table (bean TrapDestination) with the address this manager has towards the NE and
 * its trap port. The row is written again when the connection to the NE comes back.
 */
public class AxxSwSubscriptionHandler extends NotificationSubscriptionHandler {

	private static final String DESTINATION = "no.dravivio.im.axxsw.TrapDestination";

	public AxxSwSubscriptionHandler(ManagedResource resource) {
		super(resource);
	}

	protected NotificationFilter getNotificationFilter() {
		return new NotificationFilter() {
			public boolean isNotificationEnabled(Notification n) {
				// Only connection-OK management notifications pass, so the row is checked again
				// whenever the NE can be reached again.
				return n instanceof NeMgtNotification && ((NeMgtNotification) n).getMgtNotifType() == AxxRpcPinger.CONNECTION_OK;
			}
		};
	}

	protected boolean addSubscription(String remoteAddress, int udpPort) {
		// Stored before the lookup, so they are set even when the row exists already.
		this.remoteAddress = remoteAddress;
		subscribedPort = udpPort;
		// A row is written only when none has this address and port, so repeated calls add no
		// duplicates; the result is always true.
		if (getSubscription(remoteAddress, udpPort) == null) {
			AttributeList row = new AttributeList();
			row.add("Address", localAddress(remoteAddress));
			row.add("Port", udpPort);
			resource.create(DESTINATION, null, row);
		}
		return true;
	}

	protected boolean removeSubscription(String remoteAddress, int udpPort) {
		MoAttributeList row = getSubscription(remoteAddress, udpPort);
		if (row != null) {
			resource.delete(row.getMOID());
		}
		// False when no row matched and nothing was deleted.
		return row != null;
	}

	/** The trap destination row of this manager, or null. */
	protected MoAttributeList getSubscription(String remoteAddress, int udpPort) {
		String address = localAddress(remoteAddress);
		// Walks all rows in batches and returns the first match on Address and Port.
		AxxIterator rows = resource.getIterator(DESTINATION, null, null, null);
		try {
			while (rows.hasNext()) {
				for (Object o : rows.next_n(rows.getPreferredBatchSize())) {
					MoAttributeList row = (MoAttributeList) o;
					// Port is compared as an Integer, so a Port value of another type never
					// matches.
					if (address.equals(row.getValue("Address")) && Integer.valueOf(udpPort).equals(row.getValue("Port"))) {
						return row;
					}
				}
			}
			return null;
		}
		finally {
			// Closed on every way out: a match, no match or an exception.
			rows.close();
		}
	}

	/** The address of this machine on the way to the NE. */
	private static String localAddress(String remoteAddress) {
		// Connecting a UDP socket sends nothing; it only picks the local route, so this is the
		// address of the interface towards the NE.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(InetAddress.getByName(remoteAddress), 162);
			return socket.getLocalAddress().getHostAddress();
		}
		catch (Exception e) {
			// An unresolvable address or an unusable route fails the whole call rather than giving
			// null.
			throw new IllegalStateException("No way to " + remoteAddress, e);
		}
	}
}
