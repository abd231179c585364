// Stand-in for the host's cache context info: one cache context the host opens around a series of
// reads on one NE (its root MOID), named by the host's NM context, with named values the adapters
// of that NE keep in it while it is open.
package no.dravivio.mgt.context;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.mgt.MOID;

public class CacheContextInfo {

	private final String nmContext;

	private final MOID eqroot;

	private final Map<String, Object> values = new HashMap<String, Object>();

	public CacheContextInfo(String nmContext, MOID eqroot) {
		this.nmContext = nmContext;
		this.eqroot = eqroot;
	}

	public String getNmContext() {
		return nmContext;
	}

	/** The root MOID of the NE the context reads. */
	public MOID getEqroot() {
		return eqroot;
	}

	/** The value stored under key, or null. */
	public synchronized Object get(String key) {
		return values.get(key);
	}

	public synchronized void set(String key, Object value) {
		values.put(key, value);
	}

	public String toString() {
		return nmContext + "@" + eqroot;
	}
}
