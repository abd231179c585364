// Stand-in for the network element (a device), used by the tests and by hand:
// the AxxRPC request handling (sessions, operations, filters) computed from the NE's in-memory data.
package stubs.ne;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.ne.NeData.Cls;
import stubs.ne.NeData.Val;

final class NeRpc {
	private static final Set<String> WRITES = Set.of("set", "create", "delete", "invoke");

	/** An error answered inside the op: {@code <err e="CODE" i="0" m="MSG"/>}. */
	private static final class Err extends RuntimeException {
		final int code;
		final String i;

		Err(int code, String msg) {
			this(code, "0", msg);
		}

		/** @param i the attribute the error refers to */
		Err(int code, String i, String msg) {
			super(msg);
			this.code = code;
			this.i = i;
		}
	}

	private record Inst(Cls cls, List<Object> idx, Map<String, Val> attrs) {
	}

	private final NeData data;
	private final String protocol;
	private final NeTraps traps;
	private final Map<String, Integer> sessions = new TreeMap<>();
	private final Random random = new Random();

	NeRpc(NeData data, String protocol, NeTraps traps) {
		this.data = data;
		this.protocol = protocol;
		this.traps = traps;
	}

	/** Parses a request body; throws on anything that is not XML with a root {@code req}. */
	static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		if (!root.getTagName().equals("req")) {
			throw new IllegalArgumentException("not a req");
		}
		return root;
	}

	synchronized void setPageSize(int n) {
		data.pageSize = n;
	}

	synchronized SortedMap<String, Map<String, String>> instances(String cid) {
		Cls c = data.cls(cid);
		SortedMap<String, Map<String, String>> r = new TreeMap<>(new Comparator<String>() {
			public int compare(String a, String b) {
				return NeData.ORDER.compare(c.parse(a), c.parse(b));
			}
		});
		for (Map.Entry<List<Object>, Map<String, Val>> o : c.objs.entrySet()) {
			Map<String, String> m = new TreeMap<>(NeData.IDS);
			for (Map.Entry<String, Val> a : o.getValue().entrySet()) {
				m.put(a.getKey(), a.getValue().text());
			}
			r.put(NeData.text(o.getKey()), m);
		}
		return r;
	}

	/** The answer {@code <res s="..">..</res>} to a request. */
	synchronized String answer(Element req) {
		List<Element> ops = kids(req);
		String sid = req.getAttribute("s");
		boolean hasLogin = false;
		for (Element o : ops) {
			if (o.getTagName().equals("login")) {
				hasLogin = true;
				break;
			}
		}
		if (!sessions.containsKey(sid) && !hasLogin) {
			return "<res s=\"0\"><err e=\"20305\" i=\"0\" m=\"Invalid session\"/></res>";
		}
		StringBuilder out = new StringBuilder();
		for (Element op : ops) {
			String name = op.getTagName();
			StringBuilder b = new StringBuilder();
			try {
				Integer role = sessions.get(sid);
				if (name.equals("login")) {
					sid = "0";
					sid = login(op, b);
				} else if (role == null) {
					throw new Err(20305, "Invalid session");
				} else if (name.equals("logout")) {
					sessions.remove(sid);
					sid = "0";
				} else if (role > 3 && WRITES.contains(name)) {
					throw new Err(20100, "Permission denied");
				} else {
					op(name, op, b);
				}
			} catch (Err e) {
				b.setLength(0);
				err(b, e.code, e.i, e.getMessage());
			} catch (RuntimeException e) {
				b.setLength(0);
				err(b, 20002, "0", "Invalid request: " + e.getMessage());
			}
			out.append("<op id=\"").append(esc(op.getAttribute("id"))).append(b.length() == 0 ? "\"/>" : "\">" + b + "</op>");
		}
		return "<res s=\"" + (sessions.containsKey(sid) ? sid : "0") + "\">" + out + "</res>";
	}

	private String login(Element op, StringBuilder b) {
		NeData.User u = data.users.get(op.getAttribute("u"));
		if (u == null || !u.pw().equals(op.getAttribute("p"))) {
			throw new Err(20300, "Wrong user name or password");
		} else if (u.flag().equals("disabled")) {
			throw new Err(20301, "User account disabled");
		} else if (u.flag().equals("expired")) {
			throw new Err(20308, "Password expired");
		}
		String sid;
		do {
			sid = String.valueOf(1 + random.nextInt(Integer.MAX_VALUE - 1));
		} while (sessions.containsKey(sid));
		sessions.put(sid, u.role());
		b.append("<role v=\"").append(u.role()).append("\"/>");
		return sid;
	}

	private void op(String name, Element op, StringBuilder b) {
		Element moid = child(op, "moid");
		switch (name) {
			case "get": {
				Inst in = inst(moid);
				moid(b, in.cls, in.idx);
				Map<String, Val> attrs = in.attrs;
				if (child(op, "al") != null) {
					attrs = new TreeMap<>(NeData.IDS);
					for (Element a : kids(child(op, "al"))) {
						Val v = in.attrs.get(a.getAttribute("i"));
						if (v != null) {
							attrs.put(a.getAttribute("i"), v);
						}
					}
				}
				avl(b.append("<avl>"), attrs).append("</avl>");
				break;
			}
			case "set": {
				Inst in = inst(moid);
				Map<String, Val> values = readAvl(child(op, "avl"));
				for (String id : values.keySet()) {
					if (data.readOnly.contains(in.cls.id + " " + id)) {
						throw new Err(20012, id, "Attribute " + id + " is read-only");
					}
				}
				in.attrs.putAll(values);
				traps.changed(in.cls, in.idx, values.keySet());
				break;
			}
			case "delete": {
				Inst in = inst(moid);
				in.cls.objs.remove(in.idx);
				traps.tmn(in.cls, in.idx, 2, "deleted");
				break;
			}
			case "create":
				create(op, moid, b);
				break;
			case "invoke": {
				String m = op.getAttribute("m");
				List<String> targets = data.methods.get((moid == null ? "" : moid.getAttribute("c")) + " " + m);
				if (targets == null) {
					throw new Err(20011, "Unknown method " + m);
				}
				Inst in = inst(moid);
				Map<String, Val> params = readAvl(child(op, "avl"));
				Set<String> written = new TreeSet<>(NeData.IDS);
				for (int i = 0; i < targets.size(); i++) {
					Val v = params.get(String.valueOf(i + 1));
					if (v != null) {
						in.attrs.put(targets.get(i), v);
						written.add(targets.get(i));
					}
				}
				traps.changed(in.cls, in.idx, written);
				val(b.append("<avl>"), "0", Val.ref(in.cls.id, in.idx)).append("</avl>");
				break;
			}
			case "getm":
				getm(op, moid, b, false);
				break;
			case "getm2":
				if (!protocol.equals("1.3")) {
					throw new Err(20001, "Unsupported operation " + name);
				}
				getm(op, moid, b, true);
				break;
			default:
				throw new Err(20001, "Unsupported operation " + name);
		}
	}

	private void create(Element op, Element moid, StringBuilder b) {
		if (moid == null || moid.getAttribute("c").isEmpty()) {
			throw new Err(20010, "No such instance");
		}
		Element parent = child(op, "parent");
		Map<String, Val> attrs = readAvl(child(op, "avl"));
		List<Object> idx = new ArrayList<>(parent == null ? List.of() : inst(child(parent, "moid")).idx);
		String cid = moid.getAttribute("c");
		Cls c = data.classes.get(cid);
		if (c == null) {
			c = new Cls(cid);
			data.classes.put(cid, c);
		}
		int n = idx.size();
		BigInteger max = BigInteger.ZERO;
		for (List<Object> k : c.objs.keySet()) {
			if (k.size() > n && k.subList(0, n).equals(idx) && k.get(parent == null ? 0 : k.size() - 1) instanceof BigInteger p) {
				max = max.max(p);
			}
		}
		idx.add(max.add(BigInteger.ONE));
		c.objs.put(idx, attrs);
		traps.tmn(c, idx, 1, "created");
		moid(b, c, idx);
	}

	private void getm(Element op, Element moid, StringBuilder b, boolean two) {
		Cls c = moid == null ? null : data.classes.get(moid.getAttribute("c"));
		if (c == null) {
			throw new Err(10001, "No instances");
		}
		List<Object> start = parts(c, moid);
		Element filter = child(op, "filter");
		List<Element> fparts = filter == null ? List.of() : kids(filter);
		Element avlf = two ? child(op, "avlf") : null;
		int page = data.pageSize;
		if (two && !op.getAttribute("max").isEmpty()) {
			page = Math.min(page, Math.max(1, Integer.parseInt(op.getAttribute("max").strip())));
		}
		List<Map.Entry<List<Object>, Map<String, Val>>> rows = new ArrayList<>();
		boolean more = false;
		for (var e : (start.isEmpty() ? c.objs : c.objs.tailMap(start, false)).entrySet()) {
			if (matches(c, e.getKey(), fparts) && (avlf == null || block(avlf, e.getValue()))) {
				if (rows.size() >= page) {
					more = true;
					break;
				}
				rows.add(e);
			}
		}
		if (rows.isEmpty()) {
			throw new Err(10001, "No instances");
		}
		for (var e : rows) {
			if (two) {
				moid(b.append("<elem>"), c, e.getKey());
				avl(b.append("<avl>"), e.getValue()).append("</avl></elem>");
			} else {
				moid(b, c, e.getKey());
			}
		}
		b.append("<ai i=\"0\" v=\"").append(more ? 1 : 0).append("\"/>");
	}

	/** Index filter: each child {@code <ai|ab i="K" v="X"/>} needs index part number K to equal X. */
	private static boolean matches(Cls c, List<Object> idx, List<Element> filter) {
		for (Element f : filter) {
			int pos = c.position(Integer.parseInt(f.getAttribute("i").strip()));
			if (pos < 0 || pos >= idx.size() || !idx.get(pos).equals(c.part(pos, f.getAttribute("v")))) {
				return false;
			}
		}
		return true;
	}

	/** An avlf block: its entries and sub blocks combined with its op (and by default); empty matches all. */
	private boolean block(Element blk, Map<String, Val> attrs) {
		boolean or = blk.getAttribute("op").equals("or");
		List<Element> entries = kids(blk);
		for (Element e : entries) {
			if ((e.getTagName().equals("avlf") ? block(e, attrs) : entry(e, attrs)) == or) {
				return or;
			}
		}
		return entries.isEmpty() || !or;
	}

	private boolean entry(Element e, Map<String, Val> attrs) {
		Val a = attrs.get(e.getAttribute("i"));
		String op = e.getAttribute("op"), v = e.getAttribute("v"), c = e.getAttribute("c");
		if (e.getTagName().equals("am")) {
			boolean ref = a != null && a.t() == 'm';
			if (op.equals("mex")) {
				return ref && !a.isNull();
			}
			return c.equals("0") ? a == null || a.isNull()
				: ref && (c.isEmpty() || c.equals(a.c())) && matches(data.cls(a.c()), a.idx(), kids(e));
		}
		try {
			if (a == null) {
				return false;
			}
			switch (e.getTagName()) {
				case "ai":
				case "ar":
					return a.t() != 'm' && cmp(op, new BigDecimal(a.v()).compareTo(new BigDecimal(v.strip())));
				case "as":
					return cmp(op, a.text().compareTo(v));
				case "ab":
					return cmp(op, a.text().compareToIgnoreCase(v));
				default:
					return false;
			}
		} catch (NumberFormatException x) {
			return false;
		}
	}

	private static boolean cmp(String op, int c) {
		switch (op) {
			case "":
			case "eq":
				return c == 0;
			case "neq":
				return c != 0;
			case "lt":
				return c < 0;
			case "lte":
				return c <= 0;
			case "gt":
				return c > 0;
			case "gte":
				return c >= 0;
			default:
				return false;
		}
	}

	private Inst inst(Element moid) {
		Cls c = moid == null ? null : data.classes.get(moid.getAttribute("c"));
		List<Object> idx = c == null ? null : parts(c, moid);
		Map<String, Val> attrs = c == null ? null : c.objs.get(idx);
		if (attrs == null) {
			throw new Err(20010, "No such instance");
		}
		return new Inst(c, idx, attrs);
	}

	/** The index parts given as children of a moid (or am), placed by the class's oid numbers, typed by its pattern. */
	private static List<Object> parts(Cls c, Element m) {
		List<Element> parts = kids(m);
		List<Object> idx = new ArrayList<>(parts);
		for (int k = 0; k < parts.size(); k++) {
			int pos = c.numbers == null ? k : c.position(Integer.parseInt(parts.get(k).getAttribute("i").strip()));
			if (pos < 0 || pos >= parts.size()) {
				throw new Err(20010, "No such instance");
			}
			idx.set(pos, c.part(pos, parts.get(k).getAttribute("v")));
		}
		return idx;
	}

	/** Reads {@code <avl>} (ai, as, ab, ar, am; aa is ignored); a bad value is error 20002. */
	private Map<String, Val> readAvl(Element avl) {
		Map<String, Val> r = new TreeMap<>(NeData.IDS);
		for (Element e : avl == null ? List.<Element>of() : kids(avl)) {
			String tag = e.getTagName(), id = e.getAttribute("i");
			try {
				if (tag.equals("am")) {
					r.put(id, Val.ref(e.getAttribute("c"), parts(data.cls(e.getAttribute("c")), e)));
				} else if (tag.matches("a[isbr]")) {
					r.put(id, Val.of(tag.charAt(1), e.getAttribute("v")));
				}
			} catch (IllegalArgumentException x) {
				throw new Err(20002, "Bad value for attribute " + id);
			}
		}
		return r;
	}

	private static void moid(StringBuilder b, Cls c, List<Object> idx) {
		b.append("<moid c=\"").append(esc(c.id)).append('"');
		parts(b.append(idx.isEmpty() ? "/>" : ">"), c, idx).append(idx.isEmpty() ? "" : "</moid>");
	}

	private static StringBuilder parts(StringBuilder b, Cls c, List<Object> idx) {
		for (int i = 0; i < idx.size(); i++) {
			Object p = idx.get(i);
			b.append(p instanceof BigInteger ? "<ai" : "<ab").append(" i=\"").append(c.number(i));
			b.append("\" v=\"").append(esc(p.toString())).append("\"/>");
		}
		return b;
	}

	private StringBuilder avl(StringBuilder b, Map<String, Val> attrs) {
		for (Map.Entry<String, Val> a : attrs.entrySet()) {
			val(b, a.getKey(), a.getValue());
		}
		return b;
	}

	private StringBuilder val(StringBuilder b, String id, Val v) {
		if (v.t() != 'm') {
			return b.append("<a").append(v.t()).append(" i=\"").append(esc(id)).append("\" v=\"").append(esc(v.v())).append("\"/>");
		}
		b.append("<am c=\"").append(esc(v.c())).append("\" i=\"").append(esc(id)).append('"');
		return parts(b.append(v.isNull() ? "/>" : ">"), data.cls(v.c()), v.idx()).append(v.isNull() ? "" : "</am>");
	}

	private static void err(StringBuilder b, int code, String i, String msg) {
		b.append("<err e=\"").append(code).append("\" i=\"").append(esc(i)).append("\" m=\"").append(esc(msg)).append("\"/>");
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			switch (ch) {
				case '&':
					b.append("&amp;");
					break;
				case '<':
					b.append("&lt;");
					break;
				case '>':
					b.append("&gt;");
					break;
				case '"':
					b.append("&quot;");
					break;
				case '\n':
				case '\r':
				case '\t':
					b.append("&#").append((int) ch).append(';');
					break;
				default:
					b.append(ch);
			}
		}
		return b.toString();
	}

	private static Element child(Element e, String tag) {
		for (Element k : kids(e)) {
			if (k.getTagName().equals(tag)) {
				return k;
			}
		}
		return null;
	}

	private static List<Element> kids(Element e) {
		List<Element> r = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element k) {
				r.add(k);
			}
		}
		return r;
	}
}
