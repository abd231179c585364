/*
 * Exposes a read-only attribute whose value is the client address that the adapter reports; writes
 * are ignored and no attribute id is resolved.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * This strategy will return the IP of the current client using the XMLRPC interface
 */
public class CurrentIPStrategy extends AbstractXmlRpcMappingStrategy {

    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map fields) {
        // The entry keeps only the attribute name; mbean and fields are not used.
        return new XmlRpcMappingEntry(attribute, this);
    }

    public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        return adapter.getIp();
    }


    public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value) throws AttributeOperationException {
        //...can not be set
    }

    public String getAttributeId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        return null;
    }
}
