package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * XmlRpcMappingEntry is one of the core classes in the IL
 * It contains attribute and method mappings for a class.
 */
public class XmlRpcMappingEntry {
	private XmlRpcBeanMapping beanMapping;
	private String attribute;
	private String context;
	private XmlRpcMappingStrategy mappingStrategy;

	/**
	 * Constructor
	 * <p>
	 * 
	 * @param   attribute Attribute name.
	 * @param   strategy the strategy to use.
	 */
	public XmlRpcMappingEntry(String attribute, XmlRpcMappingStrategy strategy) {
		this.attribute = attribute;
		mappingStrategy = strategy;
	}

	/**
	 * Constructs a MappingEntry based on an existing MappingEntry.
	 *
	 * @param entry     The original MappingEntry to copy.
	 */
	public XmlRpcMappingEntry(XmlRpcMappingEntry entry) {
		// Copy the _attribute reference. Don't change the name of the attribute!
		// Otherwise the name of the attribute reference must be resolved.
		// That can't be done here because they are not object references yet.

		attribute = entry.attribute;
		mappingStrategy = entry.mappingStrategy;
	}

	// ----- PUBLIC SPEC ----- //

	/**
	 * Retrieves the attribute this node of the mapping is related to.
	 * <p>
	 * 
	 * @return  The attribute.
	 */
	public String getAttribute() {
		return (attribute);
	}

	/**
	 * Returns the XmlRpcBeanMapping this Attribute is contained in.
	 */
	public XmlRpcBeanMapping getBeanMapping() {
		return (beanMapping);
	}

	/**
	 * Must be set before getMBean, getContext (when no own context exists) and the strategies use
	 * beanMapping, or they throw NullPointerException.
	 */
	public void setBeanMapping(XmlRpcBeanMapping beanMapping) {
		this.beanMapping = beanMapping;
	}

	public String getMBean() {
		return this.beanMapping.getBeanClassname();
	}

	/**
	 * Retrieves the id of the mapped attribute. This may be a real
	 * attribute id, a name of a attribute signature. This depends
	 * on the mapping strategy for this node.
	 * <p>
	 * Your application should not tamper with these arguments,
	 * rather they should be set by the nodes themselves when they
	 * are created.
	 * <p>
	 * 
	 * @param   bean    The id of the mbean.
	 * @param   attname The id of the attribute.
	 * @param   supressError Flag used to decide if an exception should be thrown if the attribute id can't be resolved.
	 * @param   adapter the adapter used to resolve the attID of attributes depending on the context~sub-class.
	 *          If an error occurs while resolving the attribute id,
	 *          an exception is thrown.
	 * @return  The id of the mapped attribute.
	 */
	public String getAttributeId(MOID bean, String attname, boolean supressError, XmlRpcAdapter adapter) {

		return (mappingStrategy.getAttributeId(bean, attname, this, supressError, adapter));
	}

	/**
	 * Get the attribute's type.
	 * @return the attribute's type.
	 */
	public String getAttributeType() {
		return mappingStrategy.getAttributeType(this);
	}

	/**
	 * Gets the optional parameters for the type of this attribute.
	 * @return the optional not <code>null</code> parameters for the attribute's type.
	 */
	public Map<String, String> getAttributeTypeParams() {
		return mappingStrategy.getAttributeTypeParams(this);
	}

	/**
	 * Retrieves the id or value of the mapped attribute. 
	 * <p>
	 * 
	 * @param   bean    The id of the mbean.
	 * @param   attname The id of the attribute.
	 * @param   supressError Flag used to decide if an exception should be thrown if the attribute id can't be resolved.
	 * @param   adapter the adapter used to resolve the attID of attributes depending on the context~sub-class.
	 *          If an error occurs while resolving the attribute id,
	 *          an exception is thrown.
	 * @return  The id or value of the attribute.
	 */
	public ValueOrId getValueOrId(MOID bean, String attname, boolean supressError, XmlRpcAdapter adapter) {

		return (mappingStrategy.getValueOrId(bean, attname, this, supressError, adapter));
	}

	/**
	 * Retrieves an attribute. The nodes of an entry does not contain any context-information, thus
	 * all context info are retrieved from the entries BeanMapping. This way an entry can be used by all contexts.
	 *
	 * Your application should not tamper with these arguments,
	 * rather they should be set by the nodes themselves when they
	 * are created. 
	 * <p>
	 * 
	 * @param bean      The id of the mbean.
	 * @param attname   The id of the attribute.
	 * @param supressError Flag used to decide if an exception should be thrown if the attribute id can't be resolved.
	 * @param adapter   The adapter.
	 * @return  The value of the attribute, or null if not found.
	 */
	public Object get(MOID bean, String attname, boolean supressError, XmlRpcAdapter adapter) {
		return (mappingStrategy.get(bean, attname, this, supressError, adapter));
	}

	/**
	 * Sets the value of the attribute specified with the logical name.
	 * <p>
	 * Important note! You can not set the attributes that are mapped to
	 * a list. You may do this by replacing the entire list by one of
	 * the other methods of this interface.
	 * 
	 * @param       bean    The id of the mbean.
	 * @param       attribute The id of the attribute.
	 * @param       adapter the xml-rpc adapter used for communication.
	 * @param       value   The value to set.
	 * @throws AttributeOperationException If the operation failed.
	 */
	public void set(MOID bean, String attribute, XmlRpcAdapter adapter, Object value) throws AttributeOperationException {
		mappingStrategy.set(bean, attribute, this, adapter, value);
	}

	/**
	 * This method returns the context of this mapping if defined.
	 * If the mapping has no context, the context of the BeanMapping
	 * this mapping belongs to is returned.
	 * @return context (including <>) or null if none is defined
	 */
	public String getContext() {
		// An own context overrides the bean mapping's context.
		if (context != null)
			return context;
		else
			return beanMapping.getContext();
	}

	/**
	 * This method sets the context.
	 * @param context The context of the mbean this mapping is for.
	 */
	public void setContext(String context) {
		// The empty string clears the context; any other value is stored wrapped, e.g. "foo"
		// becomes "<foo>". A null argument throws NullPointerException.
		if (context.equals("")) {
			this.context = null;
		} else {
			this.context = "<" + context + ">";
		}
	}

	/**
	 * @todo Finne ut hva som bruker denne og lage en ny om nodvendig
	 */
	public String getMapping() {
		// Always returns null.
		return (null);
	}

}
