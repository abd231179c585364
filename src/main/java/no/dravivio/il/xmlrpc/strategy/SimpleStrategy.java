/*
 * Maps an attribute to one remote attribute id on a remote class. createEntry reads the attId,
 * classId, typeId and typeIdParams fields into a SimpleEntry. get and set then address that single
 * attribute through the adapter, using the class id, the object id and the bean mapping's oid
 * pattern and numbers. On a read, an ERROR entry in the adapter's reply is turned into an
 * exception unless errors are suppressed.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MOID;

/**
 * A simple strategy.
 */
public class SimpleStrategy extends AbstractXmlRpcMappingStrategy {

	/**
	 * Each of the four fields is read from its value subfield.
	 */
	public XmlRpcMappingEntry createEntry(String mbean, String attribute, Map<String, Map<String, String>> fields) {

		SimpleEntry entry = null;
		String attId = null;
		String claId = null;
		String typeId;
		String typeIdParams;

		// bean mapping
		attId = readValue(fields, "attId", "value", mbean, attribute, false, log);
		claId = readValue(fields, "classId", "value", mbean, attribute, false, log);

		// attribute mapping
		typeId = readValue(fields, "typeId", "value", mbean, attribute, false, log);
		typeIdParams = readValue(fields, "typeIdParams", "value", mbean, attribute, false, log);

		if (log.isDebugEnabled()) {
			log.debug("create entry " + mbean + " " + attribute
				+ " " + attId + "[" + typeId + "]");
		}

		// An attribute id found in ATTID_MAP is replaced by its mapped id; any id not found there
		// is kept as configured.
		String _attId = null;
			_attId = ATTID_MAP.get(attId);
		if (_attId == null) {
			_attId = attId;
		}
		// TYPEID_MAP maps each known type name to itself, and unknown names fall back to the raw
		// value, so typeId ends up as configured. A null typeId stays null and gets empty type
		// params.
		String _typeId = null;
		if (typeId != null) {
			_typeId = TYPEID_MAP.get(typeId);
			if (_typeId == null) {
				_typeId = typeId;
			}
		}
		Map<String, String> _typeIdParams = resolveTypeIdParams(_typeId, typeIdParams);

		entry = new SimpleEntry(mbean, attribute, _typeId, _typeIdParams, _attId, claId, this);

		return(entry);
	}

	/**
	 * Only the AbstractClass type has params: a comma-separated list of name:number pairs, e.g.
	 * "A:1,B:2" gives {A=1, B=2}. Every other type gets an empty immutable map.
	 */
	private Map<String, String> resolveTypeIdParams(String typeId, String typeIdParams) {
		if ("AbstractClass".equals(typeId)) {
			Map<String, String> classNumberingMap = new HashMap<String, String>();
			String [] subclasses = typeIdParams.split("\\,");
			for (int i=0; i<subclasses.length; i++) {
				String[] keyValue = subclasses[i].split("\\:");
				classNumberingMap.put(keyValue[0], keyValue[1]);
			}
			return classNumberingMap;
		} else {
			return Collections.emptyMap();
		}
	}

	public Object get(MOID moid, String attribute, XmlRpcMappingEntry entry, boolean supressError, XmlRpcAdapter adapter) {
		// A class id set on the entry itself wins over the bean mapping's class id; set resolves
		// it the same way.
		String clId = ((SimpleEntry) entry).getOverrideClassId();
		if (clId == null) {
			clId = entry.getBeanMapping().getClassId();
		}

		// Goes through the entry back to getAttributeId below, which returns the id stored in the
		// SimpleEntry.
		String attrId = entry.getAttributeId(moid, attribute, supressError, adapter);

		String oidp = entry.getBeanMapping().getOidPattern();
		String oidn = entry.getBeanMapping().getOidNumbers();
		String[] attr = {attrId};
		// Requests only this one attribute. The reply map is keyed by attribute id and may hold an
		// ERROR entry in place of a value.
		Map result = adapter.getAttributes(clId, moid.getObjectId().getId(), oidp, oidn, attr, false);

		Object value = result.get(attrId);

		// A missing value counts as an error only when not suppressed and the reply has an ERROR
		// entry; otherwise null is returned. Error text containing 20010 becomes
		// InstanceNotFoundException for this MOID, and any other text becomes a RemoteException.
		if (value == null && !supressError) {
			Object err = result.get("ERROR");
			if (err != null) {
				String errStr = String.valueOf(err);
				if (errStr.indexOf("20010") != -1) {
					throw new InstanceNotFoundException(errStr, moid);
				} else {
					throw new RemoteException(errStr);
				}

			}
		}
		return value;
	}

	public void set(MOID moid, String attribute, XmlRpcMappingEntry entry, XmlRpcAdapter adapter, Object value) throws AttributeOperationException {
		String clId = ((SimpleEntry) entry).getOverrideClassId();
		if (clId == null) {
			clId = entry.getBeanMapping().getClassId();
		}

		String attrId = entry.getAttributeId(moid, attribute, true, adapter);

		String oidp = entry.getBeanMapping().getOidPattern();
		String oidn = entry.getBeanMapping().getOidNumbers();
		Map<String, Object> attrMap = new HashMap<String, Object>();
		attrMap.put(attrId, value);

		// Writes the single attribute as a one-entry map, addressed the same way as get.
		adapter.setAttributes(clId, moid.getObjectId().getId(), oidp, oidn, attrMap);
	}

	/**
	 * @see no.dravivio.il.xmlrpc.strategy.XmlRpcMappingStrategy#getAttributeId
	 */
	public String getAttributeId(
		MOID mbean,
		String attribute,
		XmlRpcMappingEntry entry,
		boolean supressError,
		XmlRpcAdapter adapter) {
		return ((SimpleEntry) entry).getAttributeId();
	}

	@Override
	public String getAttributeType(XmlRpcMappingEntry entry) {
		return ((SimpleEntry) entry).getAttributeType();
	}

	@Override
	public Map<String, String> getAttributeTypeParams(XmlRpcMappingEntry entry) {
		return ((SimpleEntry) entry).getAttributeTypeParams();
	}

	private static Logger log = Logger.getLogger();
	private static final String TYPE_LONG = "Long";
	private static final String TYPE_BOOL = "Boolean";
	private static final String TYPE_DATE = "Date";
	private static final String TYPE_IP = "IPAddress";
	private static final String TYPE_MAC = "MacAddress";
	private static final String TYPE_DUS = "Duration_Seconds";
	private static final String TYPE_DUC = "Duration_Centis";
	private static final String TYPE_PATH = "PathTrace";
	private static final String TYPE_BARR = "ByteArray";
	private static final Map<String, String> TYPEID_MAP = new HashMap<String, String>();

	static {
		TYPEID_MAP.put(TYPE_LONG, TYPE_LONG);
		TYPEID_MAP.put(TYPE_BOOL, TYPE_BOOL);
		TYPEID_MAP.put(TYPE_DATE, TYPE_DATE);
		TYPEID_MAP.put(TYPE_IP, TYPE_IP);
		TYPEID_MAP.put(TYPE_MAC, TYPE_MAC);
		TYPEID_MAP.put(TYPE_DUS, TYPE_DUS);
		TYPEID_MAP.put(TYPE_DUC, TYPE_DUC);
		TYPEID_MAP.put(TYPE_PATH, TYPE_PATH);
		TYPEID_MAP.put(TYPE_BARR, TYPE_BARR);
	}
}
