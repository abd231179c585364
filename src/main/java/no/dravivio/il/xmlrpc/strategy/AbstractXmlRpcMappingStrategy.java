package no.dravivio.il.xmlrpc.strategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.MOID;

/**
 * This is the base class for the {@link no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy} interface. It
 * has inherited tag-values and common methods used by most of the xml-file-reading strategies.
 *
 */

public abstract class AbstractXmlRpcMappingStrategy implements XmlRpcMappingStrategy 
{
	
	/** Constant for String */
	protected static final String XML_ATT_ATTID = "attId";	
	/** Constant for String */
	protected static final String XML_ATT_CLASSNAME = "className";	
	/** Constant for String */
	protected static final String XML_ATT_CLASSID = "classId";
	/** Constant for String */
	protected static final String XML_ATT_TYPEID = "typeId";
	/** Constant for String */
	protected static final String XML_ATT_TYPEID_PARAMS = "typeIdParams";
	/** Constant for String */
	protected static final String XML_ATT_VALUE = "value";
	/** Constant for String */
	protected static final String XML_ATT_OIDFORMAT = "oidFormat";

	/**
	 * Returns a int representing the type of strategy from the implementing classes.
	 */
	public int getStrategyType()
	{
		return 1;
	}

	/**
	 * Will check the return value from getAttributeId(...) and decide to execute the get
	 * method or just return the id.
	 */
	public ValueOrId getValueOrId(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter)
	{
		ValueOrId retvalue = null;
		String attributeId = getAttributeId(moid, attribute, entry, supressError, adapter);
		// CUSTOM_SINGLE works as a marker that makes the method read the value even though an id
		// string is present.
		if(attributeId != null && !attributeId.equals(ATTID_CUSTOM_SINGLE)) {
			// 1 = id
			retvalue = new ValueOrId(1, attributeId);
		} else {
			Object value = get(moid, attribute, entry, supressError, adapter);
			// 0 = value
			retvalue = new ValueOrId(0, value);
		}
		return retvalue;
	}
	
	
	/**
	 * Returns the attribute type.
	 */
	public String getAttributeType(XmlRpcMappingEntry entry)
	{
		return null;
	}
	
	/**
	 * Returns the attribute type parameters.
	 */
	public Map<String,String> getAttributeTypeParams(XmlRpcMappingEntry entry)
	{
		return Collections.emptyMap();
	}	
	

	/**
	 * Read a value (constant) from the mapping entry (if the format is correct).
	 * The possible logging into the crash-book will include the originating class and the
	 * Residing package, for better identification.
	 */
	protected String readValue(Map<String, Map<String,String>> fields, String tagname, String attName, String mbean, String att, boolean mustExist, Logger log)
	{
		// No information about this topic, could be ok, but then that's for the caller to determine
		if(!fields.containsKey(tagname))
		{
			// A missing tag returns null in every case; mustExist only decides whether this is
			// logged.
			if(mustExist) log.error(this.getClass().getName() + ": " + tagname + " not defined for " + mbean + "." + att);
			return null;
		}
		
		// If the tag exist then most possibly the value will be set or something is wrong
		// Missing data in the <value> tag is definitely wrong...
		Map<String,String> values = fields.get(tagname);
    	// A tag without the wanted attribute is logged, and null is still returned.
    	if(!values.containsKey(attName)) log.error("Missing "+tagname +"-value for " + mbean + "." + att);
		return values.get(attName);
	}
	
	// Attribute id map				
	private static final String ATTID_1 = "1";
	private static final String ATTID_2 = "2";
	private static final String ATTID_3 = "3";
	private static final String ATTID_4 = "4";
	private static final String ATTID_5 = "5";
	private static final String ATTID_6 = "6";
	private static final String ATTID_7 = "7";
	private static final String ATTID_8 = "8";
	private static final String ATTID_9 = "9";
	private static final String ATTID_10 = "10";
	private static final String ATTID_11 = "11";
	private static final String ATTID_12 = "12";
	private static final String ATTID_13 = "13";
	private static final String ATTID_14 = "14";
	private static final String ATTID_15 = "15";
	private static final String ATTID_16 = "16";
	private static final String ATTID_17 = "17";
	private static final String ATTID_18 = "18";
	private static final String ATTID_19 = "19";
	private static final String ATTID_20 = "20";		
	public AbstractXmlRpcMappingStrategy(){
		// Each constructor call puts the same twenty entries into the shared static map again, so
		// building more instances leaves its contents unchanged.
		ATTID_MAP.put(ATTID_1, ATTID_1);	
		ATTID_MAP.put(ATTID_2, ATTID_2);
		ATTID_MAP.put(ATTID_3, ATTID_3);
		ATTID_MAP.put(ATTID_4, ATTID_4);
		ATTID_MAP.put(ATTID_5, ATTID_5);
		ATTID_MAP.put(ATTID_6, ATTID_6);
		ATTID_MAP.put(ATTID_7, ATTID_7);
		ATTID_MAP.put(ATTID_8, ATTID_8);
		ATTID_MAP.put(ATTID_9, ATTID_9);
		ATTID_MAP.put(ATTID_10, ATTID_10);
		ATTID_MAP.put(ATTID_11, ATTID_11);
		ATTID_MAP.put(ATTID_12, ATTID_12);
		ATTID_MAP.put(ATTID_13, ATTID_13);
		ATTID_MAP.put(ATTID_14, ATTID_14);
		ATTID_MAP.put(ATTID_15, ATTID_15);
		ATTID_MAP.put(ATTID_16, ATTID_16);
		ATTID_MAP.put(ATTID_17, ATTID_17);
		ATTID_MAP.put(ATTID_18, ATTID_18);
		ATTID_MAP.put(ATTID_19, ATTID_19);
		ATTID_MAP.put(ATTID_20, ATTID_20);
	}
	protected static final HashMap<String,String> ATTID_MAP = new HashMap<String,String>();
}
