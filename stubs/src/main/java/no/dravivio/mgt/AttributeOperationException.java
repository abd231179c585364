// Stand-in for the host's exception for a failed operation on one attribute.
package no.dravivio.mgt;

public class AttributeOperationException extends OperationException {

	public AttributeOperationException(String text) {
		super(text);
	}
}
