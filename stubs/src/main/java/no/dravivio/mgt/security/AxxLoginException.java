// Stand-in for the host's refused login, with the reason code.
package no.dravivio.mgt.security;

public class AxxLoginException extends Exception {

	private final int reason;

	public AxxLoginException(boolean loggedIn, String user, int reason) {
		super("Login refused for user " + user + " (reason " + reason + ")");
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
