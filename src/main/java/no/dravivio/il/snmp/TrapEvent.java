package no.dravivio.il.snmp;

/**
 * One SNMP trap received from an NE.
 */
public class TrapEvent {

	private Trap trap = null;

	public TrapEvent(Trap trap) {
		this.trap = trap;
	}

	public Trap getTrap() {
		return trap;
	}

	/**
	 * The content of an SNMP trap: its enterprise, its specific trap type, and its variables as
	 * oids with their values (Integer, Long, String).
	 */
	public static class Trap {

		private String enterprise = null;
		/**
		 * This is the trap's specific type; the generic type is not kept.
		 */
		private int specificTrapType = 0;
		/**
		 * Same length as variableValues: index i of one pairs with index i of the other, in the
		 * trap's binding order.
		 */
		private String[] variableOids = null;
		private Object[] variableValues = null;

		public Trap(String enterprise, int specificTrapType, String[] variableOids, Object[] variableValues) {
			this.enterprise = enterprise;
			this.specificTrapType = specificTrapType;
			// The arrays are held as given, not copied, so later changes to them show through.
			this.variableOids = variableOids;
			this.variableValues = variableValues;
		}

		public String getEnterprise() {
			return enterprise;
		}

		public int getSpecificTrapType() {
			return specificTrapType;
		}

		public String[] getVariableOids() {
			return variableOids;
		}

		public Object[] getVariableValues() {
			return variableValues;
		}
	}
}
