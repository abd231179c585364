/*
 * Exposes an operation invocation as an integer attribute. Reading always yields 0. Writing a
 * non-zero Integer asks the adapter to invoke, on the bean mapping's class, the operation whose
 * method id is that number. Zero is accepted and does nothing, and any other value type is
 * rejected with AttributeOperationException.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * This class implements strategy for invocation of operations.
 */
public class SimpleInvokeOperationStrategy extends AbstractXmlRpcMappingStrategy {

    /**
     * The entry holds only the attribute name. Class id, oid pattern and numbers are read from its
     * bean mapping when set runs, so setBeanMapping must have happened by then.
     */
    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map fields) {
        return new XmlRpcMappingEntry(attribute, this);
    }

    public String getAttributeId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        return XmlRpcMappingStrategy.ATTID_CUSTOM_SINGLE;
    }

    public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {

        return new Integer(0);
    }

    public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value) throws AttributeOperationException {
        if (value instanceof Integer) {
            Integer inv_id = (Integer) value;
            if (inv_id.intValue() != 0) {
                Map params = new HashMap();
                XmlRpcBeanMapping bm = entry.getBeanMapping();
                String cid = bm.getClassId();
                String oid = "invoke";
                // The managed object's index part is appended when present, e.g. index 3.1 gives
                // the object id invoke:3.1.
                if (MOIDUtil.getIndexPart(moid) != null)
                    oid += ":" + MOIDUtil.getIndexPart(moid);
                String opt = bm.getOidPattern();
                String opn = bm.getOidNumbers();
                String mid = inv_id.toString();
                adapter.invoke(cid, oid, opt, opn, mid, params);
            }
        } else {
            throw new AttributeOperationException("Illegal argument:" + value);
        }
    }
}
