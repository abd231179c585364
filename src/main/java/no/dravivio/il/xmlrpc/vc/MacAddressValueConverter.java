package no.dravivio.il.xmlrpc.vc;

import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.im.common.MacAddress;

/**
 * Converts a MAC address between the NE's hex byte string and MacAddress.
 */
public class MacAddressValueConverter extends ByteArrayValueConverter {

    /**
     * Converts the hexadecimal String to a MacAddress
     */
    @Override
    public Object convertToJava(Object value) {
        // The value must be a String, else ClassCastException.
        return new MacAddress(toByteArray((String) value));
    }

    /**
     * Converts a MacAddress to a BAHolder
     */
    @Override
    public Object convertToXmlRpc(Object value) {
        if (value instanceof MacAddress) {
            return new BAHolder(map(((MacAddress) value).byteValue()));
        }
        // Any other value, null included, gives null.
        return null;
    }
}
