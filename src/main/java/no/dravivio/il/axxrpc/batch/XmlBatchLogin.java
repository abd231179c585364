/*
 * Carries the credentials of a login operation for XmlLoginParser.
 */
package no.dravivio.il.axxrpc.batch;

/**
 * Opens a session on the NE.
 */
public class XmlBatchLogin extends XmlBatchOp {

	private String user = null;
	private String password = null;

	public XmlBatchLogin(String user, String password) {
		// A login addresses no instance, so class, oid, pattern and numbers stay null.
		super(null, null, null, null);
		this.user = user;
		this.password = password;
	}

	public int getType() {
		return OP_LOGIN;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
