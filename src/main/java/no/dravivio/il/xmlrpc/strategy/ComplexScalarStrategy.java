package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.strategy.idx.IndexBuilder;
import no.dravivio.il.xmlrpc.strategy.idx.IndexMapper;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Mapping with attribute of type 'complex scalar' behaviour.
 */
public class ComplexScalarStrategy extends AbstractXmlRpcMappingStrategy {

    /** Logger instance. */
    private static Logger cat = Logger.getLogger();

    /**
     * Constructs an instance.
     */
    public ComplexScalarStrategy() {
    }

    /**
     * Hook method called when the attribute id should be created for an
     * attribute of this type.
     *
     * @param mbean     the MOID-name for the device.
     * @param attribute the name of the attribute for which the id is
     *                  created.
     * @param entry     to be used, containing pointer to data
     *                  model.
     * @param supressError not used.
     * @param adapter give access to protocol specifics.
     * @return the attribute id.
     */
    public String getAttributeId(MOID mbean, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        String entryIndex = null;
        String attrId = null;
        // With an object id, the attribute id gets the part after the last ':' as suffix, e.g.
        // "12:3" gives "<attId>.3".
        if (mbean.getObjectId() != null) {
            String oid = mbean.getObjectId().toString();
            int index = oid.lastIndexOf(':');
            // An object id with no ':' cannot yield an entry index and is rejected.
            if (index == -1) {
                String msg = "ComplexScalarStrategy: MBean OID does not contain entryIndex. MOID="+mbean;
                msg += ",attribute="+attribute;
                cat.error(msg);
                throw new IllegalArgumentException(msg);
            }
            entryIndex = oid.substring(index + 1);
            attrId = ((ComplexScalarEntry)entry).getAttributeId() + "." + entryIndex;
            if(cat.isDebugEnabled()) {
                cat.debug("ComplexScalarTypeStrategy::getOID(" + mbean + " " + attribute + " " + "attrId=" +  attrId);
            }
        } else {
            attrId = ((ComplexScalarEntry)entry).getAttributeId();
        }
        return attrId;
    }

    /**
     * The value is read by get, the NE holds no attribute by the id built above.
     */
    public ValueOrId getValueOrId(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
        return new ValueOrId(0, get(moid, attribute, entry, supressError, adapter));
    }

    /**
     * Hook method called to create a complex scalar mapping entry.
     * @param attribute the name of the attribute for which this
     *                  entry should be created.
     * @param fields    mapping details
     * @return entry complex scalar mapping entry.
     */
    public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map<String,Map<String,String>> fields) {
        String attrId = null;
        String className = null;
        String classId = null;
        IndexMapper[] mappers = null;
        XmlRpcMappingEntry entry = null;

        // oidFormat
        String format = readValue(fields, "oidFormat", "value", mbean, attribute, false, cat);
        // A format that builds no mappers is only logged; the entry is still created with null
        // mappers.
        if(format != null) {
            mappers = IndexBuilder.getMappers(format);
            if(mappers == null) {
                cat.error("Unable to create IndexMapper: '" + format + "'");
            }
        }

        // className
        className = readValue(fields, "className", "value", mbean, attribute, false, cat);
        // className is the one required field; without it no entry is created.
        if (className == null) {
            cat.error("className missing value for " + mbean + "." + attribute);
            return null;
        }

        // attId
        attrId = readValue(fields, "attId", "value", mbean, attribute, false, cat);

        // classId
        classId = readValue(fields, "classId", "value", mbean, attribute, false, cat);

        if(cat.isDebugEnabled()) {
            cat.debug("Create entry " +  mbean + "," + attribute + "," + attrId + "," + className);
        }
        entry = new ComplexScalarEntry(mbean, attribute, attrId, className, classId, mappers, this);
        return entry;
    }

    /**
     * Returns the linked object of the attribute, or builds the MOID
     * of the complex scalar.
     *
     * @param moid      name of the MBean.
     * @param attribute the name of the Attribute the caller wants
     *                  objects for.
     * @param entry     mapping information.
     * @param adapter   the adapter that delegates operations.
     * @return result of operation, could be null.
     */
    public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {

        ComplexScalarEntry ent = (ComplexScalarEntry)entry;

        // Linked component?
        XmlRpcOID linkedObject = null;
        String attId = ent.getAttributeId();
        // With an attribute id the value is a link read from the device; a class id of "0" means
        // no reference.
        if (attId != null) {
            String clid = entry.getBeanMapping().getClassId();
            String oid  = moid.getObjectId().getId();
            String ptrn = entry.getBeanMapping().getOidPattern();
            String nbrs = entry.getBeanMapping().getOidNumbers();

            String[] attr = { attId };
            Map<String, Object> res = adapter.getAttributes(clid, oid, ptrn, nbrs, attr, false);
            Object link = res.get(attId);
            if (link instanceof XmlRpcOID) {
                XmlRpcOID linked = (XmlRpcOID)link;
                if ("0".equals(linked.getClassId())) {
                    // No reference
                } else {
                    linkedObject = linked;
                }
            }
        }

        Object retval = null;
        if (linkedObject != null) {
            retval = linkedObject;
        } else {
            // A configured link that points nowhere gives null; the MOID is built only when no
            // attribute id is configured.
            if (attId != null) {
                return(null);

            }

            String newOid = createOid(attribute, moid, entry);

            if(ent.getMappers() != null) {
                // An OID already holding ':' is rebuilt whole by the mappers; otherwise the built
                // index is joined with ':', e.g. "a.b" and "5" give "a.b:5".
                if(newOid.indexOf(":") != -1) {
                    newOid = IndexBuilder.buildIndex(newOid, ent.getMappers(), adapter);
                } else {
                    String prefix = newOid;
                    String index = IndexBuilder.buildIndex(newOid, ent.getMappers(), adapter);
                    newOid = prefix + ":" + index;
                }
            }
            retval = new MOID(ent.getClassName(), newOid, moid.getResourceId());
        }
        return retval;
    }


    /**
     * Generates a new OID.
     *
     * @param attribute  the attribute/ attribute id.
     * @param moid       the MOID.
     * @param entry      the mapping entry.
     * @return the new OID.
     */
    private String createOid(String attribute, MOID moid, XmlRpcMappingEntry entry) {
        StringBuffer newOid = new StringBuffer();
        // Without a MOID context the full object id follows the attribute; with one the context
        // prefix is stripped from the id and replaced by the entry context when set.
        if(moid.getContext().length() == 0) {
            if(entry.getContext() != null) {
                newOid.append(entry.getContext());
            }
            newOid.append(attribute);
            newOid.append(".");
            newOid.append(moid.getObjectId().getId());
        } else {
            // we have a context
            if(entry.getContext() != null) {
                newOid.append(entry.getContext());
            } else {
                newOid.append(moid.getContext());
            }
            newOid.append(attribute);
            newOid.append(".");
            newOid.append(moid.getObjectId().getId().substring(moid.getContext().length()));
        }
        return newOid.toString();
    }

    /**
     * Setting is a no-op for complex scalars.
     */
    public void set(MOID moid, String attribute, XmlRpcMappingEntry entry,
            XmlRpcAdapter adapter, Object value) throws AttributeOperationException {}
}
