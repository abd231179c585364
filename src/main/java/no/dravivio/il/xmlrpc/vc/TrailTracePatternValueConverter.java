/*
 * Reuses the inherited hex conversions for TrailTracePattern values.
 */
package no.dravivio.il.xmlrpc.vc;

import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.im.common.TrailTracePattern;

public class TrailTracePatternValueConverter extends ByteArrayValueConverter {

    /**
     * Converts a String to a TrailTracePattern
     */
    @Override
    public Object convertToJava(Object value) {
        // A hex string becomes the pattern's bytes, and an odd-length string gets a leading zero,
        // so "abc" reads as 0a bc. Any other input gives an empty pattern.
        if (value instanceof String) {
            return new TrailTracePattern(toByteArray((String)value));
        }
        return new TrailTracePattern();
    }

    /**
     * Converts a TrailTracePattern to a BAHolder
     */
    @Override
    public Object convertToXmlRpc(Object value) {
        // Any value that is not a pattern converts to null.
        if (value instanceof TrailTracePattern) {
            byte[] bArr = ((TrailTracePattern)value).byteValue();
            String strVal = map(bArr);
            return new BAHolder(strVal);
        }
        return null;
    }
}
