package no.dravivio.il.xmlrpc.vc;

import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.mgt.AttributesOperationException;

/**
 * Converts a DCBKLM tributary address: the numbers of the nested levels of an SDH multiplex
 * (D, C, B for the AUG levels, K, L, M for TUG-3, TUG-2 and TU-12), one number per level.
 * On the NE it is a byte array with one byte per level, in hex: "010101030702". In Java it is the
 * dotted text the traps carry: "1.1.1.3.7.2". XmlTrapNotificationMapper.convertDCBKLM turns that
 * dotted text back into the NE's hex form for single-digit levels ("1.2.3" to "010203"); this
 * converter does the same for any level from 0 to 255.
 */
public class DcbklmValueConverter extends ByteArrayValueConverter {

	/**
	 * Converts the hex String to the dotted decimal text, one number per byte.
	 */
	@Override
	public Object convertToJava(Object value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : toByteArray((String) value)) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			// Masking keeps bytes above 127 positive, so byte 0xC8 prints as 200, not -56.
			sb.append(b & 0xff);
		}
		return sb.toString();
	}

	/**
	 * Converts the dotted decimal text to a BAHolder, one byte per level. A level that is not a
	 * number from 0 to 255 is reported as AttributesOperationException.
	 */
	@Override
	public Object convertToXmlRpc(Object value) {
		try {
			String text = ((String) value).trim();
			// Empty text gives an empty byte array; limit -1 keeps empty levels, so "1..2" and
			// "1.2." fail.
			String[] levels = text.isEmpty() ? new String[0] : text.split("\\.", -1);
			byte[] bArr = new byte[levels.length];
			for (int i = 0; i < levels.length; i++) {
				int level = Integer.parseInt(levels[i]);
				if (level < 0 || level > 255) {
					// Caught below with the parse errors and reported the same way.
					throw new IllegalArgumentException();
				}
				// E.g. 200 is stored as byte -56 and read back as 200 by convertToJava.
				bArr[i] = (byte) level;
			}
			return new BAHolder(map(bArr));
		}
		catch (RuntimeException e) {
			throw new AttributesOperationException("Not a valid DCBKLM. Unable to convert '" + value + "'.");
		}
	}
}
