// Stand-in for the host's cache context: the context open on the current thread, if any. The host
// opens one around a series of reads and closes it after them.
package no.dravivio.mgt.context;

import no.dravivio.mgt.MOID;

public class CacheContext {

	private static final ThreadLocal<CacheContextInfo> current = new ThreadLocal<CacheContextInfo>();

	/** The context open on this thread, or null. */
	public static CacheContextInfo getContext() {
		return current.get();
	}

	/** Opens a new context on this thread for the NE of eqroot; an open one is replaced. */
	public static CacheContextInfo open(String nmContext, MOID eqroot) {
		CacheContextInfo info = new CacheContextInfo(nmContext, eqroot);
		current.set(info);
		return info;
	}

	/** Closes the context of this thread; what was cached in it goes with it. */
	public static void close() {
		current.remove();
	}
}
