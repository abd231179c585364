package no.dravivio.il.xmlrpc.vc;

import no.dravivio.common.Logger;

public class IntegerValueConverter implements ValueConverter {

	private static final Logger log = Logger.getLogger();

	/**
	 * Converts to Axx Integer.  If the value isn't valid, it's set to 0
	 *
	 * @param value the object to convert
	 * @return the converted value
	 */
	public Object convertToJava(Object value)
	{
		// Null and Integer are returned as they are. An unparsable String, or any other type, is
		// logged and becomes 0.
		if (value == null || value instanceof Integer) {
			return value;
		}
		else if (value instanceof String) {
			try {
				value = new Integer((String) value);
				return value;
			}
			catch (NumberFormatException e) {
				// gobble
			}
		}
		log.error("Value not Integer :" + value.getClass().getName());
		value = new Integer(0);
		return value;
	}

	public Object convertToXmlRpc(Object value)
	{
		return value;
	}

}
