/*
 * Converts between compact hex strings and ByteArray values built from a space-separated form.
 */
package no.dravivio.il.xmlrpc.vc;

import no.dravivio.common.val.ByteArray;

public class VarByteArrayValueConverter implements ValueConverter{

	public Object convertToJava (Object value ) {
		int cnt = 0;
		StringBuilder holder = new StringBuilder();
		String remapped = (String)value;
		// A leading quote drops both the first and the last character.
		if (remapped.length() > 0 && remapped.charAt(0) == '"') {
			remapped = remapped.substring(1, remapped.length()-1);
		}
		char input[] = remapped.toCharArray();
		for (int i=0; i < input.length; i++) {
			cnt++;
			holder.append(input[i]);
			// A space follows every second character except the last, so "0a1b2c" becomes "0a 1b
			// 2c".
			if ((cnt%2) == 0) {
				if (i != (input.length-1)) {
					holder.append(' ');
				}
			}
		}
		return new ByteArray(holder.toString());
	}

	/**
	 * If no input ByteArray is found, it returns en empty String
	 */
	public Object convertToXmlRpc (Object value) {
		ByteArray input = null;
		if (value instanceof byte [] ) {
			input = new ByteArray((byte [])value);
		}
		else if (value instanceof ByteArray) {
			input = (ByteArray)value;
		}
		// Anything that is neither a byte[] nor a ByteArray converts as an empty ByteArray.
		if ( input == null) {
			input = new ByteArray();
		}
		String stringValue = input.toString();
		stringValue = stringValue.replaceAll(" ", "");
		return stringValue;
	}
}
