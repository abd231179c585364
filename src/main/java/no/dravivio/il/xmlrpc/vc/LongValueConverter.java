package no.dravivio.il.xmlrpc.vc;

public class LongValueConverter implements ValueConverter {

	/**
	 * Converts to Long.
	 *
	 * @param value the object to convert
	 * @return the converted value
	 */
	public Object convertToJava(Object value)
	{
		// Only Integer is widened to Long; everything else passes through unchanged.
		if (value instanceof Integer) {
			return new Long(((Integer) value).longValue());
		}
		return value;
	}

	public Object convertToXmlRpc(Object value)
	{
		return value;
	}

}
