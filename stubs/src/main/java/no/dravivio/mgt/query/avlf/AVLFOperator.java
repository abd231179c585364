// Stand-in for the host's attribute value filter operator: type, attribute and value.
package no.dravivio.mgt.query.avlf;

public class AVLFOperator {

	private final int type;
	private final String identifier;
	private final Object value;

	public AVLFOperator(int type, String identifier, Object value) {
		this.type = type;
		this.identifier = identifier;
		this.value = value;
	}

	public int getOperatorType() {
		return type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return identifier + " op" + type + " " + value;
	}
}
