package no.dravivio.il.xmlrpc.vc;

/**
 * Converts an attribute value between its form on the NE and its Java type.
 */
public interface ValueConverter {

	public Object convertToJava(Object value);

	/**
	 * The inverse of convertToJava: gives the value in its NE form.
	 */
	public Object convertToXmlRpc(Object value);
}
