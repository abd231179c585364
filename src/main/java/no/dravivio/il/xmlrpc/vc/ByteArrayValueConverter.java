package no.dravivio.il.xmlrpc.vc;

import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.im.common.ByteArray;

public class ByteArrayValueConverter implements ValueConverter {

    /**
     * Converts a String to a ByteArray
     */
    public Object convertToJava(Object value) {
        // The decimal text of the Integer is parsed as hex digits, so Integer 10 becomes byte
        // 0x10.
        if (value instanceof Integer) {
            return new ByteArray(toByteArray(value.toString()));
        }
        return new ByteArray(toByteArray((String) value));
    }

    /**
     * Convert a string containing a hexadecimal number to a byte array.
     * If the number of digits is odd, a '0' will be appended at the front of the string.
     *
     * @param encoded The String
     * @return byte array representation of the string
     */
    protected byte[] toByteArray(String encoded) {
        String hex = encoded;
        // Odd-length input is left-padded, e.g. "abc" becomes "0abc", giving bytes 0x0a, 0xbc.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        byte[] bArr = new byte[hex.length() / 2];
        for (int i = 0; i < bArr.length; i++) {
            String sub = hex.substring(i * 2, i * 2 + 2);
            bArr[i] = (byte) Long.parseLong(sub, 16);
        }

        return bArr;
    }

    /**
     * Converts a byte-array to a BAHolder
     */
    public Object convertToXmlRpc(Object value) {
        byte[] bArr = null;

        if (value instanceof no.dravivio.common.val.ByteArray) {
            bArr = (((no.dravivio.common.val.ByteArray) value).byteValue());
        } else if (value instanceof byte[]) {
            bArr = (byte[]) value;
        }

        if (bArr != null) {
            String strVal = map(bArr);
            return new BAHolder(strVal);
        }

        // Values that are neither ByteArray type nor byte[] give null.
        return null;
    }

    /**
     * Convert a byte array to a string (hexidecimal).
     *
     * @param v The byte array
     * @return string representation of the byte array
     */
    protected String map(byte v[]) {
        StringBuilder s = new StringBuilder();

        for (int i = 0; i < v.length; i++) {
            // Masking to 0..255 avoids sign extension; shift 4 means base 16.
            s.append(toUnsignedString(v[i] & 0xff, 4));
        }

        return s.toString();
    }

    private String toUnsignedString(int value, int shift){
        char[] buf = new char[32];
        int charPos = 32;
        int radix = 1 << shift;
        int mask = radix - 1;
        do {
            buf[--charPos] = digits[value & mask];
            value >>>= shift;
        } while (value != 0);
        // pad with 0
        if(shift == 4 && 32 - charPos == 1){
            return "0" + new String(buf, charPos, (32 - charPos));
        }
        return new String(buf, charPos, (32 - charPos));
    }
    /**
     * All possible chars for representing a number as a String
     */
    final static char[] digits = {
        '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f', 'g', 'h',
        'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't',
        'u', 'v', 'w', 'x', 'y', 'z'
    };

}
