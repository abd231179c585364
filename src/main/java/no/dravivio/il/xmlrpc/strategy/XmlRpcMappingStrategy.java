package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * The interface required for a classicom implemenation of an IL strategy.
 */
public interface XmlRpcMappingStrategy extends XmlRpcStrategy {

	/**
	 * Attribute ID constant to be used when no id should be used.
	 */
	public static final String ATTID_CUSTOM_SINGLE = "CUSTOM_SINGLE";

	/**
	 * Creates an entry in the XmlRpcBeanMapping.
	 * @param mbean the mbean name
	 * @param attribute the name of the attribute
	 * @param fields Map containing info (value info for fields) for the entry to be created
	 * @return the entry if created successfully, otherwise null
	 */
	public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map<String, Map<String, String>> fields);

	/**
	 * Retrieves the value specified with the logical attribute name.
	 * @param       bean    The name of the mbean.
	 * @param       attribute       The name of the attribute.
	 * @param       entry   The node in the mappings describing the attribute to start with.
	 * @param supressError Flag used to decide if an exception should be thrown if the attribute id can't be resolved.
	 * @param       adapter the xml-rpc adapter used for communication.
	 * @return              The value, or null if not found.
	 */
	public <T> T get(MOID bean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter);

	/**
	 * Sets the value specified with the logical attribute name or updates a ValueObject.
	 * <p>
	 * Depending on the mapping strategy the logical name may also contain a signature
	 * specifier resulting in a set of method invocations.
	 * <p>
	 * Note that in the case of setting a value object the attribute name may not necessarily refer
	 * to the particular attribute in the value object. From the IL-user perspective when doing 
	 * a set on a value object all attributes of the value object should be set. This
	 * method is responsible for mapping that flat structure to the particular attributes
	 * needed.
	 * <p>
	 * 
	 * @param       bean    The name of the mbean.
	 * @param       attribute The name of the attribute.
	 * @param       entry   The node in the mappings describing the attribute to start with.
	 * @param       adapter the xml-rpc adapter used for communication.
	 * @param       value   The value to set.
	 * @throws AttributeOperationException If the operation failed.
	 */
	public <T> void set(MOID bean, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, T value) throws AttributeOperationException;

	/**
	 * Returns the id of the mapped attribute. This may be a real
	 * attribute id, a name of a attribute signature. This depends
	 * on the mapping strategy for this node.
	 * <p>
	 * Your application should not tamper with these arguments,
	 * rather they should be set by the nodes themselves when they
	 * are created.
	 * <p>
	 * @param   bean    The name of the java class to map.
	 * @param   attribute The name of the attribute to map.
	 * @param   supressError Flag used to decide if an exception should be thrown if the attribute id can't be resolved.
	 * @return  The id of the mapped attribute.
	 */
	public String getAttributeId(MOID bean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter);

	/**
	 * Returns the type of the attribute.
	 * @param entry The mapping entry from which the attribute's type is returned.
	 * @return the attribute's type.
	 */
	public String getAttributeType(XmlRpcMappingEntry entry);

	/**
	 * Returns the optional parameters for the type of the attribute.
	 * @param entry The mapping entry from which the attribute's type is returned.
	 * @return the attribute's not <code>null</code> type parameters.
	 */
	public Map<String, String> getAttributeTypeParams(XmlRpcMappingEntry entry);

	/**
	 * Retrieves the value specified with the logical attribute name or updates a ValueObject.
	 * <p>
	 * Depending on the mapping strategy the logical name may also contain a signature
	 * specifier resulting in a set of method invocations.
	 * <p>
	 * Note that in the case of getting a value object the attribute name may not necessarily refer
	 * to the particular attribute in the value object. From the IL-user perspective when doing 
	 * a get on a value object all attributes of the value object are retrieved. To do this 
	 * there can be multiple mapping entries with the same attribute name for different mbean
	 * attributes.
	 * <p>
	 * 
	 * @param       bean    The name of the mbean.
	 * @param       attribute The name of the attribute.
	 * @param       entry   The node in the mappings describing the attribute to start with.
	 * @param       adapter the xml-rpc adapter used for communication.
	 * @param supressError Flag used to decide if an exception should be thrown if the attribute id can't be resolved.
     * @return  The value or id, or null if not found.
     */
	public ValueOrId getValueOrId(MOID bean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter);

}
