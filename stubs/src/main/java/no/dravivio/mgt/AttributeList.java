// Stand-in for the host's attribute list: attributes in order.
package no.dravivio.mgt;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {

	public AttributeList() {
	}

	public void add(String name, Object value) {
		add(new Attribute(name, value));
	}

	public Attribute getAttribute(int i) {
		return get(i);
	}
}
