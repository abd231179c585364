// Stand-in for the host's attribute list of one managed object.
package no.dravivio.mgt;

public class MoAttributeList extends AttributeList {

	private final MOID moid;

	public MoAttributeList(MOID moid) {
		this.moid = moid;
	}

	public MoAttributeList(MOID moid, AttributeList attributes) {
		this.moid = moid;
		addAll(attributes);
	}

	public MOID getMOID() {
		return moid;
	}

	public AttributeList getAttributeList() {
		return this;
	}

	public String toString() {
		return moid + super.toString();
	}

	/** The MOID, then one "name: value" line per attribute. */
	public String toColumnString() {
		StringBuilder sb = new StringBuilder(String.valueOf(moid));
		for (Attribute a : this) {
			sb.append('\n').append(a.getName()).append(": ").append(a.getValue());
		}
		return sb.toString();
	}
}
