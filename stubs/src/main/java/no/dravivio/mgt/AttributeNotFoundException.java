// Stand-in for the host's AttributeNotFoundException.
package no.dravivio.mgt;

public class AttributeNotFoundException extends OperationException {

	public AttributeNotFoundException(String text) {
		super(text);
	}
}
