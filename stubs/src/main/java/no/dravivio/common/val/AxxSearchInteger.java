// Stand-in for the host's integer value that was found by searching for an object: it keeps the
// found object's MOID in text form.
package no.dravivio.common.val;

public class AxxSearchInteger implements AxxValue {

	private final Integer value;
	private final String moid;

	public AxxSearchInteger(Integer value, String moid) {
		this.value = value;
		this.moid = moid;
	}

	public String getMoid() {
		return moid;
	}

	public Object getValue() {
		return value;
	}
}
