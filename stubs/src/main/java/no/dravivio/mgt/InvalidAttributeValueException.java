// Stand-in for the host's InvalidAttributeValueException.
package no.dravivio.mgt;

public class InvalidAttributeValueException extends OperationException {

	public InvalidAttributeValueException(String text) {
		super(text);
	}
}
