// Stand-in for the host's attribute list: attributes in order.
package no.dravivio.mgt;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {

	private boolean containsException = false;

	public AttributeList() {
	}

	public AttributeList(int capacity) {
		super(capacity);
	}

	public void add(String name, Object value) {
		add(new Attribute(name, value));
	}

	public Attribute getAttribute(int i) {
		return get(i);
	}

	/** The first attribute of that name, or null. */
	public Attribute getAttribute(String name) {
		for (Attribute a : this) {
			if (a.getName().equals(name)) {
				return a;
			}
		}
		return null;
	}

	/** The value of the first attribute of that name, or null. */
	public Object getValue(String name) {
		for (Attribute a : this) {
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return null;
	}

	public String[] getNames() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = get(i).getName();
		}
		return names;
	}

	/** Marks that some values are exceptions in place of values. */
	public void setContainsException(boolean containsException) {
		this.containsException = containsException;
	}
}
