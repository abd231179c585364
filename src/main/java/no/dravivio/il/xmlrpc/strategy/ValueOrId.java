package no.dravivio.il.xmlrpc.strategy;

/**
 * Either the value of an attribute known without asking the NE (type 0), or the NE attribute id
 * to read it by (type 1).
 */
public class ValueOrId {

	/**
	 * Only 0 and 1 are meant; the type is not checked, so any other number is stored as given.
	 */
	private int type;
	private Object value;

	public ValueOrId(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
