package no.dravivio.il.xmlrpc.avlf.expr;

/**
 * The value of a moid filter ("mf") condition: the referenced instance is of the given class and
 * its index matches the index filter. The host names the class by bean class; the mapping sets
 * the class id.
 */
public class MFSettings {

	private String beanClass = null;
	/**
	 * null until the mapping sets it from the bean class.
	 */
	private String classId = null;
	private String indexPattern = null;
	private String indexFilter = null;

	public MFSettings(String beanClass, String indexPattern, String indexFilter) {
		this.beanClass = beanClass;
		this.indexPattern = indexPattern;
		this.indexFilter = indexFilter;
	}

	public String getBeanClass() {
		return beanClass;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getIndexPattern() {
		return indexPattern;
	}

	public String getIndexFilter() {
		return indexFilter;
	}
}
