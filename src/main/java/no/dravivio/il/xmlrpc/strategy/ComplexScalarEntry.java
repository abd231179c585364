package no.dravivio.il.xmlrpc.strategy;

import no.dravivio.il.xmlrpc.strategy.idx.IndexMapper;

/**
 * Entry of the ComplexScalarStrategy: the bean class of the linked or built object, the NE
 * attribute holding the link (if any) and the mappers of the oidFormat template (if any).
 */
public class ComplexScalarEntry extends XmlRpcMappingEntry {

	private String attrId;
	private String className;
	private IndexMapper[] mappers;

	/**
	 * mbean and classId are accepted but not stored.
	 */
	public ComplexScalarEntry(String mbean, String attribute, String attrId, String className, String classId,
			IndexMapper[] mappers, ComplexScalarStrategy strategy) {
		// The attribute is the key under which XmlRpcBeanMapping.addEntry stores this entry.
		super(attribute, strategy);
		this.attrId = attrId;
		this.className = className;
		this.mappers = mappers;
	}

	public String getAttributeId() {
		return attrId;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * The stored array itself, not a copy; callers must not change it.
	 */
	public IndexMapper[] getMappers() {
		return mappers;
	}
}
