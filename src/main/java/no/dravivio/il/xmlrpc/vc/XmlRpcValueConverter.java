package no.dravivio.il.xmlrpc.vc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.Logger;
import no.dravivio.common.val.UInt64;
import no.dravivio.mgt.AttributesOperationException;

public class XmlRpcValueConverter
{
	static Logger log = Logger.getLogger();
	private static final String TYPE_DATE             = "Date";
	private static final String TYPE_LONG             = "Long";
	private static final String TYPE_INTEGER          = "Integer";
	private static final String TYPE_IPADDR           = "IPAddress";
	private static final String TYPE_MACADDR          = "MacAddress";
	private static final String TYPE_PATHTRACE        = "PathTrace";
	private static final String TYPE_TRAILTRACE       = "TrailTrace";
	private static final String TYPE_BYTEARRAY        = "ByteArray";
	private static final String TYPE_VARBYTEARRAY = "VarByteArray";
	private static final String TYPE_BOOLEAN          = "Boolean";
	private static final String TYPE_DURATION_S       = "Duration_Seconds";
	private static final String TYPE_DURATION_DS      = "Duration_Decis";
	private static final String TYPE_DURATION_CS      = "Duration_Centis";
	private static final String TYPE_DURATION_MS      = "Duration_Millis";
	private static final String TYPE_DCBKLM           = "Dcbklm";
	private static final String TYPE_UINT64           = "UInt64";
	private static final String TYPE_DOUBLE           = "Double";

	/**
	 * Static fields initialise in textual order, so CONFIG must be set before CLASS_TO_TYPE; both
	 * maps are filled once at class load and only read afterwards.
	 */
	private static Map<String,ValueConverter> CONFIG = initConfigMap();
	private static Map<String,String> CLASS_TO_TYPE = initClassToTypeMap();

	private static synchronized Map<String,ValueConverter> initConfigMap()
	{
		// When the initializer runs, CONFIG is still null, so the map is always built here; the
		// null check keeps a repeated call from rebuilding it.
		if (CONFIG == null) {
			/* Syntax:
			 *   CONFIG.put(<xmlrpc-typeId>,new <value-converter>)
			 *
			 * The same converter object is used each time a given type id
			 * has a value to convert.
			 */
			CONFIG = new ConcurrentHashMap<String,ValueConverter>();

			CONFIG.put(TYPE_DATE,         new DateValueConverter());
			CONFIG.put(TYPE_LONG,         new LongValueConverter());
			CONFIG.put(TYPE_INTEGER,      new IntegerValueConverter());
			CONFIG.put(TYPE_IPADDR,       new IPAddressValueConverter());
			CONFIG.put(TYPE_MACADDR,      new MacAddressValueConverter());
			CONFIG.put(TYPE_PATHTRACE,    new PathTracePatternValueConverter());
			CONFIG.put(TYPE_TRAILTRACE,   new TrailTracePatternValueConverter());
			CONFIG.put(TYPE_BYTEARRAY,    new ByteArrayValueConverter());
			CONFIG.put(TYPE_VARBYTEARRAY, new VarByteArrayValueConverter());
			CONFIG.put(TYPE_BOOLEAN,      new BooleanValueConverter());
			// The argument is milliseconds per unit: 1000.0 for seconds, 100.0 for deciseconds,
			// 10.0 for centiseconds, 1.0 for milliseconds, so a value of 3 here means 3000 ms.
			CONFIG.put(TYPE_DURATION_S,   new ElapsedTimeValueConverter(ElapsedTimeValueConverter.SECONDS));
			CONFIG.put(TYPE_DURATION_DS,  new ElapsedTimeValueConverter(ElapsedTimeValueConverter.DECI_SECONDS));
			CONFIG.put(TYPE_DURATION_CS,  new ElapsedTimeValueConverter(ElapsedTimeValueConverter.CENTI_SECONDS));
			CONFIG.put(TYPE_DURATION_MS,  new ElapsedTimeValueConverter(ElapsedTimeValueConverter.MILLI_SECONDS));
			CONFIG.put(TYPE_DCBKLM,       new DcbklmValueConverter());
			CONFIG.put(TYPE_UINT64,       new UInt64ValueConverter());
			CONFIG.put(TYPE_DOUBLE,       new DoubleValueConverter());
		}
		return(CONFIG);
	}

	private static synchronized Map<String,String> initClassToTypeMap()
	{
		if (CLASS_TO_TYPE == null)
		{
			CLASS_TO_TYPE = new ConcurrentHashMap<String,String>();
			CLASS_TO_TYPE.put("java.util.Date",                       TYPE_DATE);
			CLASS_TO_TYPE.put("java.lang.Long",                       TYPE_LONG);
			CLASS_TO_TYPE.put("java.lang.Integer",                    TYPE_INTEGER);
			CLASS_TO_TYPE.put("java.lang.Boolean",                    TYPE_BOOLEAN);
			CLASS_TO_TYPE.put("no.dravivio.im.common.IPAddress",      TYPE_IPADDR);
			CLASS_TO_TYPE.put("no.dravivio.im.common.MacAddress",     TYPE_MACADDR);
			CLASS_TO_TYPE.put("no.dravivio.im.common.PathTracePattern",  TYPE_PATHTRACE);
			CLASS_TO_TYPE.put("no.dravivio.im.common.TrailTracePattern", TYPE_TRAILTRACE);
			CLASS_TO_TYPE.put("no.dravivio.im.common.ByteArray",         TYPE_BYTEARRAY);
			// An ElapsedTime with no explicit type id is always sent as seconds, through the
			// 1000.0 converter.
			CLASS_TO_TYPE.put("no.dravivio.im.common.ElapsedTime",       TYPE_DURATION_S);
			// The key is the exact runtime class name, so a subclass of a listed class finds no
			// entry and falls through unconverted.
			CLASS_TO_TYPE.put(UInt64.class.getName(),                 TYPE_UINT64);
			CLASS_TO_TYPE.put(Double.class.getName(),                 TYPE_DOUBLE);
		}
		return(CLASS_TO_TYPE);
	}

	public XmlRpcValueConverter() { }

	/** Given an xmlrpc type id and object value, returns the
	 * corresponding Java value. If the type cannot be recognized,
	 * the 'value' is returned unchanged.
	 */
	public Object convertToJava(String type,Object value)
	{
		ValueConverter converter = null;

		// A null type id matches no converter; the value comes back unchanged and an error is
		// logged.
		if (type != null) {
			converter = CONFIG.get(type);
		}
		if (converter != null)
		{
			try {
				// Any exception from the converter is logged and swallowed, and the raw value is
				// returned in place of a converted one.
				return(converter.convertToJava(value));
			}
			catch (Exception ex) {
				log.error("convertToJava: Unable to convert type '"+type+"'",ex);
			}
		}
		else
		{
			log.error("convertToJava: No known ValueConverter for '" + type + "'");
		}
		return(value);
	}

	/** Given an xmlrpc type id and a Java object value, returns the
	 * corresponding xmlrpc value. If the type id cannot be recognized,
	 * or there is no xmlrpc converter for the given type, or an exception is
	 * thrown during the conversion, the 'value' is returned unchanged.
	 *
	 * If the typeId is <code>null</code>, an attempt is made to find an
	 * appropriate typeId based on the concrete/base class of the value
	 * object.
	 */
	public Object convertToXmlRpc(String typeId,Object value)
	{
		// An error is logged only when the caller named a type; a value whose type was guessed and
		// has no converter is returned silently.
		boolean printErr = typeId != null;
		if (typeId == null) {
			if (value != null) {
				typeId = CLASS_TO_TYPE.get(value.getClass().getName());
			}
			// Byte arrays are never looked up by class name ("[B"), so they are matched here and
			// sent as ByteArray.
			if (typeId == null && value instanceof byte[]) {
				typeId = TYPE_BYTEARRAY;
			}
		}
		ValueConverter converter = null;
		if (typeId != null) {
			converter = CONFIG.get(typeId);
		}
		if (converter != null)
		{
			try {
				return(converter.convertToXmlRpc(value));
			}
			catch (AttributesOperationException aoe) {
				// Do not intercept AttributesOperationException
				throw aoe;
			}
			catch (Exception ex) {
				log.error("convertToXmlRpc: Unable to convert type '"+typeId+"'",ex);
			}
		}
		else if (printErr)
		{
			log.error("convertToXmlRpc: No converter found for type '"+typeId+"'");
		}
		return(value);
	}

}
