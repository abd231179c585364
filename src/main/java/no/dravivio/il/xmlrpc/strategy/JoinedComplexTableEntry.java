package no.dravivio.il.xmlrpc.strategy;

import java.util.Arrays;

/**
 * Entry of a table whose rows come from several NE classes, matched by position with their bean
 * class names; the first class stands for the table.
 */
public class JoinedComplexTableEntry extends ComplexTableEntry {

	private String[] classIds;
	private String[] classNames;

	public JoinedComplexTableEntry(String mbean, String attribute, String[] classIds, String[] classNames,
			String filter, ComplexTableStrategy strategy) {
		// Both arrays need at least one element, else ArrayIndexOutOfBoundsException; the first
		// pair stands for the table.
		super(mbean, attribute, classIds[0], classNames[0], filter, strategy);
		this.classIds = classIds;
		// Matched by index, so both arrays must have the same length.
		this.classNames = classNames;
	}

	public String[] getClassIDs() {
		return classIds;
	}

	public String[] getClassNames() {
		return classNames;
	}

	/**
	 * The oid prefix of each class's rows: the entry's context.
	 */
	public String[] getOidPrefixes() {
		// One prefix per class, all the same: two classes give the context twice.
		String[] prefixes = new String[classIds.length];
		Arrays.fill(prefixes, getContext());
		return prefixes;
	}
}
