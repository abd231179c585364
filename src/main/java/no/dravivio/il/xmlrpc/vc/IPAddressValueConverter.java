/*
 * Converts between IPv4 addresses and the eight-digit hex strings used on the XML-RPC side.
 */
package no.dravivio.il.xmlrpc.vc;

import no.dravivio.il.axxrpc.BAHolder;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttributesOperationException;

public class IPAddressValueConverter implements ValueConverter{

    public Object convertToJava(Object value) {
        // The hex string is read as one number and split into four octets, high to low, so
        // "c0a80001" gives 192.168.0.1.
        long ip = Long.parseLong((String) value, 16);
        StringBuilder ipStr = new StringBuilder();
        ipStr.append((ip >> 24)%256).append(".");
        ipStr.append((ip >> 16)%256).append(".");
        ipStr.append((ip >> 8)%256).append(".");
        ipStr.append(ip%256);
        return new IPAddress(ipStr.toString());
    }

    public Object convertToXmlRpc(Object value) {
        try {
            int[] shift = new int[]{24,16,8,0};
            String ipStr = ((IPAddress)value).toString();
            String[] tokens = ipStr.split("\\.");
            // Exactly four dotted numbers, each from 0 to 255, are accepted. Any other text, or a
            // value that is not an IPAddress, ends in AttributesOperationException.
            if(shift.length != tokens.length) throw new IllegalArgumentException();
            int ipVal = 0;
            for (int i = 0; i < tokens.length; i++){
                int next_token  = Integer.parseInt(tokens[i]);
                if(next_token < 0 || next_token > 255) throw new IllegalArgumentException();
                ipVal += next_token << shift[i];
            }
            String hexStr = Integer.toHexString(ipVal);
            if (hexStr.length() % 2 != 0){
                hexStr = "0" + hexStr;
            }
            if (hexStr.length() != 8){
                while (hexStr.length() != 8) hexStr = "0" + hexStr;
            }

            return new BAHolder(hexStr);
        } catch (Throwable t) {
            String msg = "Not a valid IP address. Unable to convert '" + value + "'.";
            throw new AttributesOperationException(msg);
        }
    }
}
