package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

/**
 * Simple entry, holds the attribute id, an optional override class id and the attribute type with its parameters.
 */
public class SimpleEntry extends XmlRpcMappingEntry {
    private String attId = null;
    private String claId = null;
    private String typeId = null;
    private Map<String, String> typeParams;

    /**
     * mbean is accepted but not stored.
     */
    public SimpleEntry(String mbean, String attribute, String typeId, Map<String, String> params, String attId, String claId, SimpleStrategy strategy) {
        super(attribute, strategy);
        this.typeId = typeId;
        this.typeParams = params;
        this.attId = attId;
        this.claId = claId;
    }

    /**
     * A copy of an entry, for a bean that inherits it.
     */
    public SimpleEntry(SimpleEntry entry) {
        super(entry);
        this.typeId = entry.typeId;
        this.typeParams = entry.typeParams;
        this.attId = entry.attId;
        this.claId = entry.claId;
    }


    public String getAttributeId() {
        return attId;
    }


    public String getOverrideClassId() {
        return claId;
    }

    @Override
    public String getAttributeType() {
        return typeId;
    }

    @Override
    public Map<String, String> getAttributeTypeParams() {
        return typeParams;
    }
}
