// Stand-in for the network element (a device), used by the tests and by hand:
// the NE's notifications: alarms, events, protection switches and object changes are logged (classes
// 300-307), raised alarms kept (310) and sent as SNMP v1 traps to every trap destination (320).
package stubs.ne;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import stubs.ne.NeData.Cls;
import stubs.ne.NeData.Val;

final class NeTraps {
	private static final String E = "1.3.6.1.4.1.4711";
	/** Per log entry class: the trap's variable bindings "n=a", oid E.2.n.0 taking the entry's attribute a. */
	private static final Map<String, String> VARBINDS = Map.of(
		"301", "1=7 2=4 3=8 4=6 5=1 7=3 8=4 9=5",
		"303", "1=7 2=4 3=8 4=6 5=1 10=10 11=4",
		"305", "1=7 2=11 3=8 4=6 5=1 14=13 15=12 13=14 12=15",
		"307", "1=7 2=11 3=8 4=6 5=1");

	private final NeData data;
	private final InetAddress ip;
	private final long born = System.currentTimeMillis();
	/** The trap sender, bound to the NE's address; null while stopped. */
	private Snmp snmp;

	NeTraps(NeData data, InetAddress ip) {
		this.data = data;
		this.ip = ip;
	}

	/** Opens (true) or closes (false) the trap sender; while closed nothing is sent, notifications are still logged. */
	synchronized void sending(boolean on) throws IOException {
		if (on && snmp == null) {
			MessageDispatcherImpl d = new MessageDispatcherImpl();
			d.addMessageProcessingModel(new MPv1());
			snmp = new Snmp(d, new DefaultUdpTransportMapping(new UdpAddress(ip, 0)));
		} else if (!on && snmp != null) {
			snmp.close();
			snmp = null;
		}
	}

	/**
	 * Runs alarm, clear, event or switch (words of the typed command); returns the line saying what it did,
	 * throws IllegalArgumentException saying why not.
	 */
	synchronized String command(String[] w) {
		int n;
		switch (w[0]) {
			case "alarm":
			case "event":
				n = 4;
				break;
			case "clear":
				n = 3;
				break;
			case "switch":
				n = 6;
				break;
			default:
				throw new IllegalArgumentException("unknown command " + w[0]);
		}
		if (w.length < n) {
			throw new IllegalArgumentException(w[0] + " needs " + (n - 1) + " arguments");
		}
		Val src = obj(w[1]);
		String text = String.join(" ", Arrays.asList(w).subList(n, w.length));
		Cls current = data.classes.get("310");
		if (current == null) {
			current = new Cls("310");
			data.classes.put("310", current);
		}
		switch (w[0]) {
			case "alarm":
			case "clear": {
				int cause = num(w[2]), severity = w[0].equals("clear") ? 6 : num(w[3]);
				if (w[0].equals("alarm") && (severity < 2 || severity > 5)) {
					throw new IllegalArgumentException("severity must be 2 (critical) to 5 (warning)");
				}
				List<String> raised = new ArrayList<>();
				for (Map.Entry<List<Object>, Map<String, Val>> o : current.objs.entrySet()) {
					Map<String, Val> a = o.getValue();
					if (src.equals(a.get("1")) && Objects.equals(a.get("4"), Val.of('i', "" + cause))) {
						raised.add(NeData.text(o.getKey()));
					}
				}
				if (severity == 6 && raised.isEmpty()) {
					throw new IllegalArgumentException("no alarm " + cause + " raised on " + w[1]);
				}
				Map<String, Val> e = log(301, src, text, "3", severity, "4", cause, "5", "");
				if (severity == 6) {
					for (String k : raised) {
						current.objs.remove(current.parse(k));
					}
				} else {
					current.objs.put(List.of(new BigInteger(e.get("8").v())), new TreeMap<>(e));
				}
				return (severity == 6 ? "cleared alarm " + cause + " on " + w[1] + " (current alarm " + String.join(",", raised) + " removed)"
					: "raised alarm " + cause + " severity " + severity + " on " + w[1] + " (current alarm " + e.get("8").v() + ")")
					+ sent(1, 301, e);
			}
			case "event": {
				Map<String, Val> e = log(303, src, text, "4", num(w[2]), "10", num(w[3]));
				return "event " + w[2] + " type " + w[3] + " on " + w[1] + sent(3, 303, e);
			}
			default: {
				Val to = obj(w[2]);
				Map<String, Val> e = log(305, src, text, "11", num(w[3]), "12", to, "13", src, "14", num(w[4]), "15", num(w[5]));
				return "protection switch " + w[3] + " from " + w[1] + " to " + w[2] + sent(4, 305, e);
			}
		}
	}

	/** An object of a class below 300 was created (1), deleted (2) or changed (3) through the protocol: logged in 307 and sent. */
	synchronized void tmn(Cls c, List<Object> idx, int id, String text) {
		if (c.id.matches("\\d{1,3}") && Integer.parseInt(c.id) < 300) {
			send(4 + id, "307", log(307, Val.ref(c.id, idx), text, "11", id));
		}
	}

	/** The attributes ids were written through the protocol (set, invoke): one "attribute changed" notification. */
	void changed(Cls c, List<Object> idx, Collection<String> ids) {
		if (!ids.isEmpty()) {
			tmn(c, idx, 3, (ids.size() == 1 ? "attribute " : "attributes ") + String.join(",", ids) + " changed");
		}
	}

	/** The object "cid:index" (index "-" or "" = empty) as a reference; throws when there is no such object. */
	private Val obj(String s) {
		String[] p = s.split(":", 2);
		Cls c = data.classes.get(p[0]);
		List<Object> idx = c == null || p.length < 2 ? null : c.parse(p[1]);
		if (idx == null || !c.objs.containsKey(idx)) {
			throw new IllegalArgumentException("unknown object " + s);
		}
		return Val.ref(c.id, idx);
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: " + s);
		}
	}

	/**
	 * Adds an entry to the log of entry class cid (its log object is the one of class cid - 1): 1 source, 6 text,
	 * 7 time, 8 the next sequence number, and the given attribute id / value (int, String or Val) pairs.
	 */
	private Map<String, Val> log(int cid, Val src, String text, Object... more) {
		String logId = String.valueOf(cid - 1);
		Cls logCls = data.classes.get(logId);
		if (logCls == null) {
			logCls = new Cls(logId);
			data.classes.put(logId, logCls);
		}
		Map<String, Val> log = logCls.objs.get(List.of());
		if (log == null) {
			log = new TreeMap<>(NeData.IDS);
			logCls.objs.put(List.of(), log);
		}
		Val last = log.get("1");
		BigInteger seq = (last != null && last.t() == 'i' ? new BigInteger(last.v()) : BigInteger.ZERO).add(BigInteger.ONE);
		log.put("1", Val.of('i', seq.toString()));
		Map<String, Val> e = new TreeMap<>(NeData.IDS);
		e.put("1", src);
		e.put("6", Val.of('s', text));
		e.put("7", Val.of('i', String.valueOf(System.currentTimeMillis() / 1000)));
		e.put("8", Val.of('i', seq.toString()));
		for (int i = 0; i < more.length; i += 2) {
			Object v = more[i + 1];
			e.put((String) more[i], v instanceof Val r ? r : Val.of(v instanceof String ? 's' : 'i', v.toString()));
		}
		String entryId = String.valueOf(cid);
		Cls entryCls = data.classes.get(entryId);
		if (entryCls == null) {
			entryCls = new Cls(entryId);
			data.classes.put(entryId, entryCls);
		}
		entryCls.objs.put(List.of(seq), e);
		return e;
	}

	private String sent(int specific, int cid, Map<String, Val> e) {
		int n = send(specific, String.valueOf(cid), e);
		return ": log " + cid + " entry " + e.get("8").v() + ", "
			+ (n < 0 ? "no trap (stopped)" : "trap " + specific + " sent to " + n + " destination" + (n == 1 ? "" : "s"));
	}

	/** Sends the trap of a log entry to every trap destination; returns to how many (-1 while stopped). */
	private int send(int specific, String cid, Map<String, Val> e) {
		if (snmp == null) {
			return -1;
		}
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID(E));
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setSpecificTrap(specific);
		pdu.setAgentAddress(new IpAddress(ip));
		pdu.setTimestamp((System.currentTimeMillis() - born) / 10);
		for (String vb : VARBINDS.get(cid).split(" ")) {
			String[] p = vb.split("=");
			Val v = e.get(p[1]);
			pdu.add(new VariableBinding(new OID(E + ".2." + p[0] + ".0"), p[0].equals("3") ? new Counter32(Long.parseLong(v.v()))
				: v.t() == 'i' ? new Integer32(Integer.parseInt(v.v())) : new OctetString(v.t() == 'm' ? source(v) : v.v())));
		}
		int n = 0;
		for (var d : data.cls("320").objs.entrySet()) {
			try {
				UdpAddress to = new UdpAddress(InetAddress.getByName(d.getValue().get("1").v()), Integer.parseInt(d.getValue().get("2").v()));
				CommunityTarget<UdpAddress> target = new CommunityTarget<>(to, new OctetString("public"));
				target.setVersion(SnmpConstants.version1);
				snmp.send(pdu, target);
				n++;
			} catch (IOException | RuntimeException x) {
				System.err.println("NE " + ip.getHostAddress() + ": no trap to destination " + NeData.text(d.getKey()) + ": " + x);
			}
		}
		return n;
	}

	/** An object as a trap shows it: "cid:i1=part1;i2=part2", "cid:" for the empty index. */
	static String source(Val m) {
		StringBuilder b = new StringBuilder(m.c()).append(':');
		for (int k = 0; k < m.idx().size(); k++) {
			b.append(k > 0 ? ";" : "").append('i').append(k + 1).append('=').append(m.idx().get(k));
		}
		return b.toString();
	}
}
