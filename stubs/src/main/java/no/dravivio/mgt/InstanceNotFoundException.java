// Stand-in for the host's exception for a managed object that does not exist.
package no.dravivio.mgt;

public class InstanceNotFoundException extends OperationException {

	private final MOID moid;

	public InstanceNotFoundException(String text, MOID moid) {
		super(text);
		this.moid = moid;
	}
}
