// Stand-in for the network element (a device), used by the tests and by hand:
// the NE's in-memory data (classes, instances, users, methods) and the loader of its data file.
package stubs.ne;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class NeData {
	/** Order of indexes: part by part, int parts numerically, byte parts by hex text; shorter first. */
	static final Comparator<List<Object>> ORDER = new Comparator<List<Object>>() {
		public int compare(List<Object> a, List<Object> b) {
			for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
				Object x = a.get(i), y = b.get(i);
				int c = x instanceof BigInteger p && y instanceof BigInteger q ? p.compareTo(q)
					: x instanceof String s && y instanceof String t ? s.compareTo(t) : x instanceof BigInteger ? -1 : 1;
				if (c != 0) {
					return c;
				}
			}
			return Integer.compare(a.size(), b.size());
		}
	};
	/** Order of attribute ids (decimal text): numeric. */
	static final Comparator<String> IDS = new Comparator<String>() {
		public int compare(String a, String b) {
			int c = Integer.compare(a.length(), b.length());
			return c != 0 ? c : a.compareTo(b);
		}
	};

	/** A value of type i, s, b, r or m. v is the text form (for m the index text); c and idx are set for m only. */
	record Val(char t, String v, String c, List<Object> idx) {
		static Val of(char t, String v) {
			String text;
			switch (t) {
				case 'i':
					text = new BigInteger(v.strip()).toString();
					break;
				case 'b':
					text = hex(v);
					break;
				case 'r':
					text = real(v);
					break;
				case 's':
					text = v;
					break;
				default:
					throw new IllegalArgumentException("bad type " + t);
			}
			return new Val(t, text, null, null);
		}

		static Val ref(String c, List<Object> idx) {
			return c.isEmpty() || c.equals("0") ? new Val('m', "", "0", List.of()) : new Val('m', NeData.text(idx), c, List.copyOf(idx));
		}

		boolean isNull() {
			return t == 'm' && c.equals("0");
		}

		/** The value as sent: "5", "abc", "001122aabbcc", "177:3" ("0:" for a null reference). */
		String text() {
			return t == 'm' ? c + ":" + v : v;
		}
	}

	/** A class: index pattern ('i' int, 'b' bytes per part; default int), oid numbers, instances. */
	static final class Cls {
		final String id;
		String pattern = "";
		int[] numbers;
		final TreeMap<List<Object>, Map<String, Val>> objs = new TreeMap<>(ORDER);

		Cls(String id) {
			this.id = id;
		}

		int number(int pos) {
			return numbers != null && pos < numbers.length ? numbers[pos] : pos + 1;
		}

		/** Position of the index part with oid number n, -1 when none. */
		int position(int n) {
			if (numbers == null) {
				return n - 1;
			}
			for (int i = 0; i < numbers.length; i++) {
				if (numbers[i] == n) {
					return i;
				}
			}
			return -1;
		}

		/** An index part from text: BigInteger for an int part, lowercase hex text for a byte part. */
		Object part(int pos, String v) {
			if (pos < pattern.length() && pattern.charAt(pos) == 'b') {
				return v.strip().toLowerCase();
			}
			try {
				return new BigInteger(v.strip());
			} catch (NumberFormatException e) {
				return v; // never equal to a stored int part
			}
		}

		List<Object> parse(String text) {
			List<Object> idx = new ArrayList<>();
			if (!text.isEmpty() && !text.equals("-")) {
				for (String s : text.split("\\.", -1)) {
					idx.add(part(idx.size(), s));
				}
			}
			return idx;
		}
	}

	record User(String pw, int role, String flag) {
	}

	final Map<String, Cls> classes = new TreeMap<>(IDS);
	final Map<String, String> info = new HashMap<>();
	final Map<String, User> users = new HashMap<>();
	/** "cid name" -> the attribute ids the parameters 1, 2, ... are written into. */
	final Map<String, List<String>> methods = new HashMap<>();
	/** "cid attrId" of the attributes a set may not change. */
	final Set<String> readOnly = new HashSet<>();
	/** The typed commands of the {@code do} lines, in file order (run after loading). */
	final List<String> commands = new ArrayList<>();
	int pageSize = 50;

	/** The class, or a new unregistered one (default pattern) when unknown. */
	Cls cls(String id) {
		Cls c = classes.get(id);
		return c != null ? c : new Cls(id);
	}

	static String text(List<Object> idx) {
		StringBuilder b = new StringBuilder();
		for (Object p : idx) {
			b.append(b.length() > 0 ? "." : "").append(p);
		}
		return b.toString();
	}

	static String hex(String v) {
		String h = v.strip().toLowerCase();
		if (!h.matches("([0-9a-f]{2})*")) {
			throw new IllegalArgumentException("bad hex " + v);
		}
		return h;
	}

	static String real(String v) {
		if (!Double.isFinite(Double.parseDouble(v))) {
			throw new IllegalArgumentException("bad real " + v);
		}
		return v.strip();
	}

	/** Reads the data file; obj and do lines are taken after all other lines (so class lines may come later). */
	static NeData load(String file) throws IOException {
		NeData d = new NeData();
		List<String> lines = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
		for (int pass = 0; pass < 2; pass++) {
			for (int n = 0; n < lines.size(); n++) {
				String line = lines.get(n).replaceAll("(^|\\s)#.*", "").strip();
				String[] w = line.split("\\s+");
				if (line.isEmpty() || (w[0].equals("obj") || w[0].equals("do")) != (pass == 1)) {
					continue;
				}
				try {
					d.line(w, line);
				} catch (RuntimeException e) {
					throw new IllegalArgumentException(file + " line " + (n + 1) + ": " + e, e);
				}
			}
		}
		return d;
	}

	private void line(String[] w, String line) {
		switch (w[0]) {
			case "info":
				info.put(w[1], w.length > 2 ? line.split("\\s+", 3)[2] : "");
				break;
			case "pagesize":
				pageSize = Integer.parseInt(w[1]);
				break;
			case "do":
				commands.add(line.substring(2).strip());
				break;
			case "user":
				users.put(w[1], new User(w[2], Integer.parseInt(w[3]), w.length > 4 ? w[4] : ""));
				break;
			case "readonly":
				for (String id : w[2].split(",")) {
					readOnly.add(w[1] + " " + id);
				}
				break;
			case "method":
				methods.put(w[1] + " " + w[2], w.length > 3 ? List.of(w[3].split(",")) : List.of());
				break;
			case "class": {
				Cls c = classes.get(w[1]);
				if (c == null) {
					c = new Cls(w[1]);
					classes.put(w[1], c);
				}
				for (int i = 2; i < w.length; i += 2) {
					switch (w[i]) {
						case "pattern":
							c.pattern = w[i + 1].replaceAll("([ib])[^.]*\\.?", "$1");
							break;
						case "numbers": {
							String[] parts = w[i + 1].split("\\.");
							int[] numbers = new int[parts.length];
							for (int j = 0; j < parts.length; j++) {
								numbers[j] = Integer.parseInt(parts[j]);
							}
							c.numbers = numbers;
							break;
						}
						default:
							throw new IllegalArgumentException("unknown class option " + w[i]);
					}
				}
				break;
			}
			case "obj": {
				Cls c = classes.get(w[1]);
				if (c == null) {
					c = new Cls(w[1]);
					classes.put(w[1], c);
				}
				Map<String, Val> attrs = new TreeMap<>(IDS);
				for (int i = 3; i < w.length; i++) {
					String[] kv = w[i].split("=", 2);
					if (kv[1].length() < 2 || kv[1].charAt(1) != ':') {
						throw new IllegalArgumentException("bad attribute " + w[i]);
					}
					String v = kv[1].substring(2);
					String[] ref = v.split(":", 2);
					Val val;
					switch (kv[1].charAt(0)) {
						case 's':
							val = Val.of('s', URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8));
							break;
						case 'm':
							val = Val.ref(ref[0], cls(ref[0]).parse(ref.length > 1 ? ref[1] : ""));
							break;
						default:
							val = Val.of(kv[1].charAt(0), v);
					}
					attrs.put(kv[0], val);
				}
				List<Object> idx = c.parse(w[2]);
				Map<String, Val> obj = c.objs.get(idx);
				if (obj == null) {
					obj = new TreeMap<>(IDS);
					c.objs.put(idx, obj);
				}
				obj.putAll(attrs);
				break;
			}
			default:
				throw new IllegalArgumentException("unknown keyword " + w[0]);
		}
	}
}
