// Stand-in for the host's logger: a thin wrapper over log4j 1.2, called members only.
package no.dravivio.common;

public class Logger {

	private final org.apache.log4j.Logger log;

	private Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	/** The logger named after the calling class. */
	public static Logger getLogger() {
		return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public static Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public void debug(Object msg) {
		log.debug(msg);
	}

	public void debug(Object msg, Throwable t) {
		log.debug(msg, t);
	}

	public void info(Object msg) {
		log.info(msg);
	}

	public void warn(Object msg) {
		log.warn(msg);
	}

	public void warn(Object msg, Throwable t) {
		log.warn(msg, t);
	}

	public void error(Object msg) {
		log.error(msg);
	}

	public void error(Object msg, Throwable t) {
		log.error(msg, t);
	}

	public void fatal(Object msg) {
		log.fatal(msg);
	}

	public void fatal(Object msg, Throwable t) {
		log.fatal(msg, t);
	}
}
