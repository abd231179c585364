/*
 * Wraps any Number as an AxxDouble built from its string form; other input, including null, yields
 * null, and writes pass values through unchanged.
 */
package no.dravivio.il.xmlrpc.vc;

import no.dravivio.common.val.AxxDouble;

public class DoubleValueConverter implements ValueConverter{
	
	public Object convertToJava (Object value) {
		AxxDouble axxDouble = null;
		if ( value instanceof java.lang.Number) {
			axxDouble = new AxxDouble (((Number) value).toString());
		}
		return axxDouble;
	}

	public Object convertToXmlRpc (Object value ) {
		return value;
	}
}
