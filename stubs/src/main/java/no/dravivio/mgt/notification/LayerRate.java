// Stand-in for the host's layer rate of an alarmed resource (the signal layer it is on), with the
// codes an NE sends for it.
package no.dravivio.mgt.notification;

public final class LayerRate {

	public static final LayerRate LR_Not_Applicable = new LayerRate((short) 1, "LR_Not_Applicable");
	public static final LayerRate LR_E1_2M = new LayerRate((short) 2, "LR_E1_2M");
	public static final LayerRate LR_E3_34M = new LayerRate((short) 3, "LR_E3_34M");
	public static final LayerRate LR_AU4_VC4 = new LayerRate((short) 4, "LR_AU4_VC4");
	public static final LayerRate LR_TU3_VC3 = new LayerRate((short) 5, "LR_TU3_VC3");
	public static final LayerRate LR_TU12_VC12 = new LayerRate((short) 6, "LR_TU12_VC12");
	public static final LayerRate LR_VC4_4c = new LayerRate((short) 7, "LR_VC4_4c");
	public static final LayerRate LR_VC4_16c = new LayerRate((short) 8, "LR_VC4_16c");

	private static final LayerRate[] ALL = { LR_Not_Applicable, LR_E1_2M, LR_E3_34M, LR_AU4_VC4, LR_TU3_VC3,
			LR_TU12_VC12, LR_VC4_4c, LR_VC4_16c };

	private final short code;
	private final String name;

	private LayerRate(short code, String name) {
		this.code = code;
		this.name = name;
	}

	/** The layer rate of the code; IllegalArgumentException for a code that has none. */
	public static LayerRate from_short(short code) {
		for (LayerRate lr : ALL) {
			if (lr.code == code) {
				return lr;
			}
		}
		throw new IllegalArgumentException("No layer rate " + code);
	}

	public String toString() {
		return name;
	}
}
