/*
 * Exposes read-only attributes describing the calling client, taken from the adapter; writes are
 * ignored and no attribute id is resolved.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * This strategy will return the user or role of the current client using the XMLRPC interface
 */
public class CurrentUserStrategy extends AbstractXmlRpcMappingStrategy {
    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map fields) {
        return new XmlRpcMappingEntry(attribute, this);
    }

    public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        // Only the exact, case-sensitive names "User" and "Role" are answered; any other attribute
        // yields null.
        if (attribute.equals("User")) {
            return adapter.getUser();
        } else if (attribute.equals("Role")) {
            return adapter.getRole();
        } else
            return null;
    }

    public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value) throws AttributeOperationException {
        //...can not be set
    }

    public String getAttributeId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        return null;
    }
}
