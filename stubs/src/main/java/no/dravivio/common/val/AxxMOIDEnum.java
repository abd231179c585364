// Stand-in for the host's enumeration value whose labels may be MOIDs.
package no.dravivio.common.val;

public class AxxMOIDEnum implements AxxValue {

	private final Object label;

	/** @param label the selected label */
	public AxxMOIDEnum(Object label) {
		this.label = label;
	}

	public Object getLabel() {
		return label;
	}

	public Object getValue() {
		return label;
	}
}
