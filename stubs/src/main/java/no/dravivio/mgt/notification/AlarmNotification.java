// Stand-in for the host's alarm notification: an alarm raised or cleared (severity cleared) on
// its source, with its probable cause, alarm id and type, and where it belongs.
package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

public class AlarmNotification extends Notification {

	private boolean clearable;
	private String alarmId;
	private Severity severity = Severity.SEVERITY_INDETERMINATE;
	private String probableCause;
	private String probCauseQual;
	private String alarmType;
	private AlarmLocation location;
	private MOID definedAggregation;
	private MOID reference;
	private LayerRate layerRate = LayerRate.LR_Not_Applicable;

	/** Made by AlarmNotificationFactory. */
	AlarmNotification(MOID source, long sequenceNumber) {
		super(source, sequenceNumber);
	}

	public void setClearable(boolean clearable) {
		this.clearable = clearable;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public void setProbableCause(String probableCause) {
		this.probableCause = probableCause;
	}

	public void setProbCauseQual(String probCauseQual) {
		this.probCauseQual = probCauseQual;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public void setLocation(AlarmLocation location) {
		this.location = location;
	}

	/** The object the alarm is counted on (the source itself or what aggregates it). */
	public void setDefinedAggregation(MOID definedAggregation) {
		this.definedAggregation = definedAggregation;
	}

	/** A second object the alarm names (for example the far end), or null. */
	public void setReference(MOID reference) {
		this.reference = reference;
	}

	public void setLayerRate(LayerRate layerRate) {
		this.layerRate = layerRate;
	}

	protected String details() {
		StringBuilder sb = new StringBuilder("severity=").append(severity).append(" cause=\"").append(probableCause)
				.append('"');
		if (probCauseQual != null && probCauseQual.length() > 0) {
			sb.append(" qualifier=").append(probCauseQual);
		}
		sb.append(" alarmId=").append(alarmId).append(" type=").append(alarmType).append(" clearable=").append(clearable);
		if (definedAggregation != null && !definedAggregation.equals(getSource())) {
			sb.append(" aggregation=").append(definedAggregation);
		}
		if (reference != null && !reference.isNull()) {
			sb.append(" reference=").append(reference);
		}
		if (layerRate != LayerRate.LR_Not_Applicable) {
			sb.append(" layerRate=").append(layerRate);
		}
		if (location != null && location.toString().length() > 0) {
			sb.append(" location=").append(location);
		}
		return sb.toString();
	}
}
