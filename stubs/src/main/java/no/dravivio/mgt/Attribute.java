// Stand-in for the host's attribute: a name and a value.
package no.dravivio.mgt;

public class Attribute {

	private final String name;
	private final Object value;

	public Attribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
