/*
 * Maps booleans to and from the integers 1 and 0.
 */
package no.dravivio.il.xmlrpc.vc;

public class BooleanValueConverter implements ValueConverter {
	private static int FALSE_VALUE = 0;
	private static int TRUE_VALUE = 1;

	public Object convertToJava(Object value)
	{
		// Only an Integer equal to 1 becomes true; any other number, type or null becomes false.
		if (value instanceof Integer) {
			return ((Integer) value).intValue() == TRUE_VALUE ? Boolean.TRUE : Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	public Object convertToXmlRpc(Object value)
	{
		if (value instanceof Boolean && (Boolean) value) return new Integer(TRUE_VALUE);
		return new Integer(FALSE_VALUE);
	}

}
