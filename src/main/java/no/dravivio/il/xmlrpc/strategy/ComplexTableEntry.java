package no.dravivio.il.xmlrpc.strategy;

/**
 * Entry of the ComplexTableStrategy: the NE class and the bean class of the table's rows, and
 * the optional index filter of the rows.
 */
public class ComplexTableEntry extends XmlRpcMappingEntry {

	private String classId;
	private String className;
	/**
	 * May be null, as the filter is optional.
	 */
	private String filter;

	/**
	 * mbean is accepted but not stored.
	 */
	public ComplexTableEntry(String mbean, String attribute, String classId, String className, String filter,
			ComplexTableStrategy strategy) {
		// The attribute is the key under which XmlRpcBeanMapping.addEntry stores this entry.
		super(attribute, strategy);
		this.classId = classId;
		this.className = className;
		this.filter = filter;
	}

	public String getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	public String getFilter() {
		return filter;
	}
}
