/*
 * Receives SNMP v1 traps and passes them to listeners chosen by sender address. The first
 * getInstance call builds the single receiver, which binds one UDP transport per configured port
 * and starts listening. addTrapListener and removeTrapListener keep a concurrent map from address
 * text to listener sets. processPdu drops non-v1-trap PDUs and traps from addresses with no set.
 * For the rest it turns the variable bindings into parallel oid and value arrays and calls
 * trapReceived on each listener of that address.
 */
package no.dravivio.il.cyberons;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Receives the SNMP (v1) traps of all NEs on the UDP ports the profile sets in "TrapReceiver.ports"
 * (comma separated, 162 when unset), and hands each trap to the listeners registered for the
 * address it came from.
 */
public class TrapReceiver implements CommandResponder {

	private static final Logger log = Logger.getLogger();
	/**
	 * Created once under the class lock; later calls get it back and their properties are ignored.
	 */
	private static TrapReceiver instance = null;

	private Set<Integer> udpPorts = new HashSet<Integer>();
	/**
	 * Keyed by address text as getHostAddress gives it; the sets are concurrent, so registration
	 * can run while traps are delivered.
	 */
	private Map<String, Set<TrapListener>> listeners = new ConcurrentHashMap<String, Set<TrapListener>>();

	public static synchronized TrapReceiver getInstance(Properties props) {
		if (instance == null) {
			instance = new TrapReceiver(props.getProperty("TrapReceiver.ports", "162"));
		}
		return instance;
	}

	private TrapReceiver(String ports) {
		// An IOException stops setup at that port; ports bound before it stay in udpPorts, but
		// listen is never called.
		try {
			MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
			dispatcher.addMessageProcessingModel(new MPv1());
			Snmp snmp = new Snmp(dispatcher);
			for (String port : ports.split(",")) {
				// A port that is not a number throws NumberFormatException out of getInstance,
				// since only IOException is caught.
				int p = Integer.parseInt(port.trim());
				// "162, 1162" binds ports 162 and 1162, each on all local interfaces.
				snmp.addTransportMapping(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), p)));
				udpPorts.add(p);
			}
			snmp.addCommandResponder(this);
			snmp.listen();
			log.info("Listening for traps on UDP " + udpPorts);
		}
		catch (IOException e) {
			log.error("Unable to listen for traps on " + ports, e);
		}
	}

	public Set<Integer> getUdpPorts() {
		return udpPorts;
	}

	/**
	 * @param eqId the id of the NE's equipment; the address alone selects the listeners
	 */
	public void addTrapListener(String ip, String eqId, TrapListener listener) {
		Set<TrapListener> set = listeners.get(ip);
		// get, then putIfAbsent: when two threads add the first listener of an address at once,
		// the loser takes the set the winner stored.
		if (set == null) {
			Set<TrapListener> created = ConcurrentHashMap.newKeySet();
			set = listeners.putIfAbsent(ip, created);
			if (set == null) {
				set = created;
			}
		}
		set.add(listener);
	}

	public void removeTrapListener(String ip, TrapListener listener) {
		Set<TrapListener> set = listeners.get(ip);
		if (set != null) {
			// An emptied set stays in the map, so later traps from that address reach no one and
			// no unknown-address message is logged.
			set.remove(listener);
		}
	}

	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU pdu = event.getPDU();
		// Returns without marking the event processed.
		if (!(pdu instanceof PDUv1) || pdu.getType() != PDU.V1TRAP) {
			return;
		}
		String source = ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress();
		Set<TrapListener> set = listeners.get(source);
		if (set == null) {
			log.debug("Trap from unknown address " + source);
			return;
		}
		List<? extends VariableBinding> vbs = pdu.getVariableBindings();
		String[] oids = new String[vbs.size()];
		Object[] values = new Object[vbs.size()];
		for (int i = 0; i < oids.length; i++) {
			oids[i] = vbs.get(i).getOid().toDottedString();
			Variable v = vbs.get(i).getVariable();
			// Integer32 becomes Integer; UnsignedInteger32 subtypes (Counter32, Gauge32,
			// TimeTicks) and Counter64 become Long; anything else, such as an OID or octet string,
			// becomes its toString text.
			if (v instanceof Integer32) {
				values[i] = v.toInt();
			}
			else if (v instanceof UnsignedInteger32 || v instanceof Counter64) {
				values[i] = v.toLong();
			}
			else {
				values[i] = v.toString();
			}
		}
		PDUv1 trap = (PDUv1) pdu;
		// The same event object goes to every listener of the address.
		TrapEvent e = new TrapEvent(new TrapEvent.Trap(trap.getEnterprise().toDottedString(), trap.getSpecificTrap(), oids, values));
		for (TrapListener listener : set) {
			listener.trapReceived(e);
		}
		// Reached only when every listener returns; an exception from one skips the later
		// listeners and this mark.
		event.setProcessed(true);
	}
}
