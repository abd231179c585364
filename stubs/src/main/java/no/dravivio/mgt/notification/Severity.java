// Stand-in for the host's alarm severity.
package no.dravivio.mgt.notification;

public final class Severity {

	public static final Severity SEVERITY_INDETERMINATE = new Severity("indeterminate");
	public static final Severity SEVERITY_CRITICAL = new Severity("critical");
	public static final Severity SEVERITY_MAJOR = new Severity("major");
	public static final Severity SEVERITY_MINOR = new Severity("minor");
	public static final Severity SEVERITY_WARNING = new Severity("warning");
	public static final Severity SEVERITY_CLEARED = new Severity("cleared");

	private final String name;

	private Severity(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
