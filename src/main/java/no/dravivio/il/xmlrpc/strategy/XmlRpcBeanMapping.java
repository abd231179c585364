package no.dravivio.il.xmlrpc.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.mgt.MappingTransformerEntry;

/**
 * The mapping of one bean class: its NE class id, tmn id, oid pattern and numbers and context,
 * the beans it extends, and its attribute entries (this map, keyed by attribute name), operation
 * entries and transformer entries.
 */
public class XmlRpcBeanMapping extends LinkedHashMap<String, XmlRpcMappingEntry> {

	private String beanClassname;
	private String classId;
	private String tmnId;
	private String oidPattern;
	private String oidNumbers;
	private String context;
	/**
	 * Parent names in the order added; the inheritance resolver takes entries from earlier parents
	 * first.
	 */
	private List<String> parents = new ArrayList<String>();
	private Map<String, OperationEntry> opEntries = new LinkedHashMap<String, OperationEntry>();
	private List<MappingTransformerEntry> transformerEntries = new ArrayList<MappingTransformerEntry>();

	/**
	 * @param context the context, stored as "<context>"; null for none
	 */
	public XmlRpcBeanMapping(String beanClassname, String classId, String tmnId, String oidPattern, String oidNumbers,
			String context) {
		this.beanClassname = beanClassname;
		this.classId = classId;
		this.tmnId = tmnId;
		this.oidPattern = oidPattern;
		this.oidNumbers = oidNumbers;
		// Wrapped in angle brackets, e.g. "port" becomes "<port>"; null stays null.
		this.context = context == null ? null : "<" + context + ">";
	}

	public String getBeanClassname() {
		return beanClassname;
	}

	public String getClassId() {
		return classId;
	}

	public String getTmnId() {
		return tmnId;
	}

	public String getOidPattern() {
		return oidPattern;
	}

	public String getOidNumbers() {
		return oidNumbers;
	}

	public String getContext() {
		return context;
	}

	public void addParent(String parent) {
		parents.add(parent);
	}

	public List<String> getParents() {
		// The live list, so additions through it change this mapping.
		return parents;
	}

	public void addEntry(XmlRpcMappingEntry entry) {
		// A second entry with the same attribute replaces the first and keeps its place in the map
		// order.
		put(entry.getAttribute(), entry);
	}

	/**
	 * The entry is kept under its context and name, and gets this bean mapping.
	 */
	public void addEntry(OperationEntry entry) {
		String key = entry.getOperationName();
		if (entry.getContext() != null) {
			// Context and name are joined with no separator; getOperationEntry must be given the
			// same joined key.
			key = entry.getContext() + key;
		}
		opEntries.put(key, entry);
		// Links the entry back to this bean mapping, as inherited copies are linked to theirs.
		entry.setBeanMapping(this);
	}

	public void addEntry(MappingTransformerEntry entry) {
		transformerEntries.add(entry);
	}

	public XmlRpcMappingEntry getAttributeEntry(String attribute) {
		return get(attribute);
	}

	public OperationEntry getOperationEntry(String operation) {
		return opEntries.get(operation);
	}

	public Collection<OperationEntry> getOpEntries() {
		return opEntries.values();
	}

	public List<MappingTransformerEntry> getTransformerEntries() {
		return transformerEntries;
	}
}
