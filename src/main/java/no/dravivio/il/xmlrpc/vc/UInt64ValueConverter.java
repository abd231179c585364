/*
 * Converts numbers and numeric strings to UInt64 through the unsigned parser, and converts UInt64
 * back to its raw value.
 */
package no.dravivio.il.xmlrpc.vc;

import no.dravivio.common.val.AxxUInt64Constraint;
import no.dravivio.common.val.UInt64;

public class UInt64ValueConverter implements ValueConverter{

    public Object convertToJava (Object value) {
        if ( value instanceof java.lang.Number) {
            return new UInt64 (AxxUInt64Constraint.parseUInt64(((Number)value).toString()));
        }
        // used for unsigned 64-bit values
        else if (value instanceof String) {
            return new UInt64 (AxxUInt64Constraint.parseUInt64((String)value));
        }
        // Other types, including null, pass through unchanged here, as they also do in
        // convertToXmlRpc.
        return value;
    }

    public Object convertToXmlRpc(Object value){
        if(value==null || !(value instanceof UInt64))
            return value;
        return ((UInt64)value).getValue();
    }
}
