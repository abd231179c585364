// Stand-in for the host's notification base type: the object it is about (the source), the EMS
// sequence number and time stamp given by the host, the NE's own sequence number and time stamp,
// the managed element (NE root) it belongs to, an additional text and the NE's native values.
package no.dravivio.mgt.notification;

import java.util.Map;

import no.dravivio.mgt.MOID;

public class Notification implements Cloneable {

	private final Object source;
	private long sequenceNumber;
	private long neSequenceNumber;
	private long emsTimeStamp;
	private long neTimeStamp;
	private MOID meMoid;
	private String additionalText;
	private Map<String, String> nativeValues;

	/** A notification about source with the EMS sequence number sequenceNumber, stamped now. */
	public Notification(Object source, long sequenceNumber) {
		this.source = source;
		this.sequenceNumber = sequenceNumber;
		this.emsTimeStamp = System.currentTimeMillis();
	}

	public Object getSource() {
		return source;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** The NE's sequence number of the event, 0 when the NE gave none. */
	public long getNeSequenceNumber() {
		return neSequenceNumber;
	}

	public void setNeSequenceNumber(long neSequenceNumber) {
		this.neSequenceNumber = neSequenceNumber;
	}

	public void setEmsTimeStamp(long emsTimeStamp) {
		this.emsTimeStamp = emsTimeStamp;
	}

	/** ms since 1970 on the NE's clock. */
	public void setNeTimeStamp(long neTimeStamp) {
		this.neTimeStamp = neTimeStamp;
	}

	public void setMeMoid(MOID meMoid) {
		this.meMoid = meMoid;
	}

	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
	}

	/** The NE's values as received, uninterpreted (one text under "NativeValues"), or null. */
	public Map<String, String> getNativeValues() {
		return nativeValues;
	}

	public void setNativeValues(Map<String, String> nativeValues) {
		this.nativeValues = nativeValues;
	}

	/** A field by field copy (the same source, values and maps). */
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The type name, then the fields of the subclass (details()), then the common fields. */
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" source=").append(source);
		String details = details();
		if (details.length() > 0) {
			sb.append(' ').append(details);
		}
		sb.append(" seq=").append(sequenceNumber).append(" neSeq=").append(neSequenceNumber);
		if (neTimeStamp != 0) {
			sb.append(" neTime=").append(neTimeStamp);
		}
		sb.append(" emsTime=").append(emsTimeStamp);
		if (meMoid != null) {
			sb.append(" me=").append(meMoid);
		}
		if (additionalText != null && additionalText.length() > 0) {
			sb.append(" text=\"").append(additionalText).append('"');
		}
		return sb.toString();
	}

	/** The subclass's own fields as "name=value" words, for toString. */
	protected String details() {
		return "";
	}
}
