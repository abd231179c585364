/*
 * Translates between the management layer's batches of get, set, create, delete and invoke
 * operations and the XML-RPC batch form, then maps the returned XML-RPC results back onto the
 * original operations. A mapping table supplies class ids, attribute ids, conversion types, oid
 * patterns and oid numbers, and a value converter handles named conversion types; the adapter is
 * passed through to table lookups. map2XmlBatch walks a Batch in order and appends one XmlBatch
 * operation per entry, and mapFromXmlBatch later reads results back by the same index, so both
 * batches must keep matching order. Values pass through convertToXmlRpc on the way out and
 * convertToJava on the way in, where MOIDs and XmlRpcOID structures are swapped for each other.
 */
package no.dravivio.il.xmlrpc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxSearchInteger;
import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.ByteArray;
import no.dravivio.il.axxrpc.XRPCConstants;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchOp;
import no.dravivio.il.xmlrpc.avlf.expr.MFSettings;
import no.dravivio.il.xmlrpc.strategy.OperationEntry;
import no.dravivio.il.xmlrpc.strategy.SimpleEntry;
import no.dravivio.il.xmlrpc.strategy.XmlRpcAbstractMoidMappingUtil;
import no.dravivio.il.xmlrpc.strategy.XmlRpcBeanMapping;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingEntry;
import no.dravivio.il.xmlrpc.strategy.XmlRpcMappingTable;
import no.dravivio.il.xmlrpc.vc.XmlRpcValueConverter;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchCreate;
import no.dravivio.mgt.BatchDelete;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchInvoke;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;

public class AxxRpcMapper
{
  /**
   * Keys of the maps built by mapAddRow, mapSetAttributes and mapGetAttributes; setAttributes and
   * getAttributes read the same keys back, so these strings must stay in step with those readers.
   */
  public final static String ROWCLASSNAME = "rowClassname";
  public final static String ROWPARENT = "rowParent";
  public final static String ATTRMAP = "attrMap";
  public final static String PATTERN = "pattern";
  public final static String NUMBERS = "numbers";
  public final static String OID = "oid";
  public final static String CLAZZID = "clazzId";

  private static Logger log = Logger.getLogger();
  /**
   * Source of class ids, attribute ids, conversion types, oid patterns and oid numbers; set once
   * by the constructor and shared by every mapping method.
   */
  private XmlRpcMappingTable mappingTable = null;
  /**
   * Handles attributes whose mapping names a conversion type other than AbstractClass.
   */
  private XmlRpcValueConverter converter = null;
  /**
   * Not used directly here; it is handed to mapping-table lookups, to custom sets and to operation
   * entries.
   */
  private XmlRpcAdapter adapter = null;

  public AxxRpcMapper(XmlRpcMappingTable mappingTable, XmlRpcValueConverter converter, XmlRpcAdapter adapter)
  {
    this.mappingTable = mappingTable;
    this.converter = converter;
    this.adapter = adapter;
  }

  /**
   * Converts an object coming from an XMLRPC result to the Java-type AxxScape expects.
   */
  private Object convertToJava(
    String beanClass,
    String attribute,
    String convType,
    Object value,
    RID rid
  )
  {
    // A named conversion type wins over the default rules, and AbstractClass is the one name
    // handled here rather than by the converter.
    if (convType != null) {
      if ("AbstractClass".equals(convType)) {
        return mapFromAbstractStructure(beanClass, attribute, value, rid);
      }
      return converter.convertToJava(convType, value);
    }
    else // try to use default conversions
    if (value instanceof XmlRpcOID) {
      // Without a conversion type only XmlRpcOID values change; anything else is returned as it
      // came. Class id "0" marks a null oid and gives MOID.NULL; otherwise the class id is mapped
      // back to a class name and the MOID is tied to the caller's resource id.
      XmlRpcOID xoid = (XmlRpcOID) value;
      String clazzId = xoid.getClassId();
      if ("0".equals(clazzId)) {
        value = MOID.NULL;
      } // is a null oid
      else {
        String clName = mappingTable.getClassName(clazzId);
        String objId = xoid.getObjectId();
        value = new MOID(clName, objId, rid);
      }
    }
    return value;
  }

  /**
   * Converts a value in an AttributeList which is to be used in an XMLRPC Call, to an object
   * which XMLRPC can handle.
   */
  private Object convertToXmlRpc(String beanClass, String attributeName, String convType, Object value)
  {
    // Mirrors convertToJava: a named type goes to the converter or the abstract-structure mapping,
    // and without one only MOIDs and attribute lists change form.
    if (convType != null) {
      if ("AbstractClass".equals(convType)) {
        return mapToAbstractStructure(beanClass, attributeName, value);
      }
      return converter.convertToXmlRpc(convType, value);
    }
    else // no mapping exist, try to use default conversions
    if (value instanceof MOID) {
      // A null MOID is sent as class "0" with oid "0.0" and no pattern or numbers, the form
      // convertToJava reads back as MOID.NULL. For a real MOID, the pattern and numbers come from
      // the class-level table entries.
      MOID pMoid = (MOID) value;
      String clazz, oid, ptrn, nbrs = null;
      if (pMoid.isNull()) {
        clazz = "0";
        oid = "0.0";
        ptrn = null;
      }
      else {
        clazz = mappingTable.getClassId(pMoid.getClassname());
        oid = pMoid.getObjectId().getId();
        ptrn = mappingTable.getOidPattern(pMoid.getClassname());
        nbrs = mappingTable.getOidNumbers(pMoid.getClassname());
      }
      value = new XmlRpcOID(clazz, oid, ptrn, nbrs);
    }
    else if (value instanceof MoAttributeList) {
      MoAttributeList list = (MoAttributeList) value;
      value = convertAttListToMap(list.getMOID(), list.getAttributeList());
    }
    return value;
  }

  /**
   * Same null and class-id handling as the default MOID branch of convertToXmlRpc, except that the
   * oid numbers come from the attribute's type parameters, keyed by the target class id, instead
   * of the class entry; a class id missing there leaves numbers null. Values that are not MOIDs
   * pass through unchanged.
   */
  private Object mapToAbstractStructure(String beanClass, String attribute, Object value)
  {
    if (value instanceof MOID) {
      MOID pMoid = (MOID) value;
      String clazz, oid, ptrn, nbrs = null;
      if (pMoid.isNull()) {
        clazz = "0";
        oid = "0.0";
        ptrn = null;
      }
      else {
        clazz = mappingTable.getClassId(pMoid.getClassname());
        oid = pMoid.getObjectId().getId();
        ptrn = mappingTable.getOidPattern(pMoid.getClassname());

        Map<String, String> rules = mappingTable.getAttributeTypeParams(beanClass, attribute);
        nbrs = rules.get(clazz);
      }

      return new XmlRpcOID(clazz, oid, ptrn, nbrs);
    }
    return value;
  }

  /**
   * Casts the value to XmlRpcOID unconditionally, so it serves AbstractClass attributes whose
   * result holds that structure. If the attribute's type parameters hold a rule for the returned
   * class id, XmlRpcAbstractMoidMappingUtil rewrites the object id before the MOID is built;
   * otherwise the id is used as received. Class id "0" yields MOID.NULL.
   */
  private MOID mapFromAbstractStructure(String beanClass, String attribute, Object value, RID rid)
  {
    MOID stripped = MOID.NULL;
    XmlRpcOID xoid = (XmlRpcOID) value;
    String clazzId = xoid.getClassId();
    if (!"0".equals(clazzId)) // not a null oid
    {
      String clName = mappingTable.getClassName(clazzId);
      String objId = xoid.getObjectId();
      Map<String, String> rules = mappingTable.getAttributeTypeParams(beanClass, attribute);
      String classRule = rules.get(clazzId);
      if (classRule != null) {
        objId = XmlRpcAbstractMoidMappingUtil.mapOidFromAbstractStructure(objId, classRule);
      }
      stripped = new MOID(clName, objId, rid);
    }
    return stripped;
  }

  /**
   * Converts an AttributeList to a map from XmlRpc attribute ids to XmlRpc values.
   */
  private Map<String, Object> convertAttListToMap(MOID moid, AttributeList attrList)
  {
    // The map is keyed by XML-RPC attribute id. An attribute with no id is logged and aborts the
    // whole list with AttributesOperationException, even if earlier attributes were already
    // mapped.
    Map<String, Object> attributeMap = new HashMap<String, Object>();
    for (int i = 0; i < attrList.size(); i++) {
      Attribute attr = attrList.getAttribute(i);
      String attrId = mappingTable.getAttributeId(moid, attr.getName(), false, adapter);
      if (attrId == null) {
        log.error("Could not find xmlrpc mapping for moid:" + moid + " attribute:" + attr.getName());
        throw new AttributesOperationException(moid, "Could not find xmlrpc mapping for moid:" + moid + " attribute:" + attr.getName());
      }

      // These attributes are written straight through the mapping table with the adapter and get
      // no entry in the returned map.
      if (attrId.equals("CUSTOM_SINGLE")) {
        // custom internal mapping requested, let the mapping table handle it
        mappingTable.set(moid, attr.getName(), adapter, attr.getValue());
      }
      else {
        String convType = mappingTable.getAttributeType(moid, attr.getName());
        Object val = attr.getValue();
        // Wrapped values are unwrapped before conversion. A MOID enum contributes its label only
        // when that label is a MOID and MOID.NULL otherwise; a search integer contributes a MOID
        // parsed from its moid string, or MOID.NULL when that string is null; any other AxxValue
        // contributes its plain value.
        if (val instanceof AxxValue) {
          if (val instanceof AxxMOIDEnum) {
            Object selected = ((AxxMOIDEnum) val).getLabel();
            val = (selected instanceof MOID) ? selected : MOID.NULL;
          }
          else if (val instanceof AxxSearchInteger) {
            String moidStr = ((AxxSearchInteger) val).getMoid();
            val = (moidStr != null) ? MOID.createMOID(moidStr) : MOID.NULL;
          }
          else {
            val = ((AxxValue) val).getValue();
          }
        }
        val = convertToXmlRpc(moid.getClassname(), attr.getName(), convType, val);
        // A failed conversion is only logged; the null is still stored under the attribute id.
        if (val == null) {
          log.error("Unable to convert value to XRPC value:" + attr.getName() + " - '" + attr.getValue() + "'");
        }
        attributeMap.put(attrId, val);
      }
    }
    return attributeMap;
  }

  /**
   * Maps the XmlRpc ids to AxxScape attribute names.
   */
  public Map<String, String> mapXmlId2AttributeName(MOID moid, AttributeList attList, boolean suppressError)
  {
    // Builds the reverse map from XML-RPC attribute id to attribute name. With suppressError set,
    // unmapped names are not logged here and the table lookup is asked to suppress its errors too;
    // either way the entry is still stored, keyed by the null id. If two names share an id, the
    // later one stays in the map.
    Map<String, String> attributeMap = new HashMap<String, String>();
    for (int i = 0; i < attList.size(); i++) {
      Attribute attr = attList.getAttribute(i);
      String attrId = mappingTable.getAttributeId(moid, attr.getName(), suppressError, adapter);
      if (attrId == null) {
        if (!suppressError) {
          log.error("Could not find xmlrpc mapping for moid:" + moid + " attribute:" + attr.getName());
        }
      }

      attributeMap.put(attrId, attr.getName());
    }
    return attributeMap;
  }

  /**
   * Method mapAddRow
   * Maps the attributes of a new table row to their XmlRpc form.
   * @return Map holding the class id, the attribute map, the row class name and the row parent
   */
  public Map<String, Object> mapAddRow(
    MOID tableMoid,
    AttributeList attrList,
    String rowClassname
  )
    throws AttributeNotFoundException, InvalidAttributeValueException
  {
    Map<String, Object> result = new HashMap<String, Object>();

    // do a transformation
    attrList = mappingTable.transform(rowClassname, attrList);

    String rowClassname_ = rowClassname;
    XmlRpcOID rowParent = null;
    // The row parent comes from the table's object id. The part from the first colon onward is the
    // index, and the text after the last dot before that colon is the parent class id. For
    // example, "a.b.42:7" gives index ":7", class id "42" and a parent XmlRpcOID with class "42"
    // and oid "42:7". Ids with no colon, or no dot before it, leave rowParent null, as does any
    // exception raised while looking up the parent class.
    try {
      String parent_cid = null;
      String parent_idx = null;
      String parent_src = tableMoid.getObjectId().getId();
      int col_idx = parent_src.indexOf(":");
      if (col_idx != -1) {
        parent_idx = parent_src.substring(col_idx);
        parent_src = parent_src.substring(0, col_idx);
        int last_dot_idx = parent_src.lastIndexOf(".");
        if (last_dot_idx != -1) {
          parent_cid = parent_src.substring(last_dot_idx + 1);
        }
      }
      if (parent_cid != null && parent_idx != null) {
        String bcn = mappingTable.getClassName(parent_cid);
        String ptrn = mappingTable.getOidPattern(bcn);
        String nbrs = mappingTable.getOidNumbers(bcn);
        rowParent = new XmlRpcOID(parent_cid, parent_cid + parent_idx, ptrn, nbrs);
      }
    }
    catch (Exception esx) {
      // nop
    }

    String classId = mappingTable.getClassId(rowClassname);
    HashMap<String, Object> attributeMap = new HashMap<String, Object>();
    // The type and id lookups below are keyed by this MOID, which carries the row class and the
    // table's resource id.
    MOID rowMoid = new MOID(rowClassname, "test", tableMoid.getResourceId());

    for (int i = 0; i < attrList.size(); i++) {
      Attribute attr = attrList.getAttribute(i);

      String type = mappingTable.getAttributeType(rowMoid, attr.getName());
      String attrId = mappingTable.getAttributeId(rowMoid, attr.getName(), false, adapter);

      if (attrId == null) {
        log.error("Could not find xmlrpc mapping for moid:" + tableMoid + " attribute:" + attr.getName());
        throw new AttributesOperationException(tableMoid, "Could not find xmlrpc mapping for moid:" + tableMoid + " attribute:" + attr.getName());
      }
      Object val = attr.getValue();
      // ByteArray values are kept whole and other AxxValues are unwrapped. Unlike
      // convertAttListToMap, there is no special case for MOID enums, search integers or
      // CUSTOM_SINGLE ids, which are stored like any other.
      if (val instanceof AxxValue && !(val instanceof ByteArray)) {
        val = ((AxxValue) val).getValue();
      }
      val = convertToXmlRpc(rowClassname, attr.getName(), type, val);
      attributeMap.put(attrId, val);
    }

    result.put(CLAZZID, classId);
    result.put(ATTRMAP, attributeMap);
    result.put(ROWCLASSNAME, rowClassname_);
    result.put(ROWPARENT, rowParent);	// can be null
    return result;
  }

  /**
   * Method mapSetAttributes
   *
   * @return Map holding the class id, oid, oid pattern, oid numbers and the attribute map
   */
  public Map<String, Object> mapSetAttributes(MOID moid, AttributeList attrList)
    throws AttributesOperationException
  {
    // Fails with AttributesOperationException when the class has no class id, before the attribute
    // list is transformed or converted. The oid is the object id's toString form. PATTERN and
    // NUMBERS are present only when the table has them, so readers get null for absent keys.
    Map<String, Object> result = new HashMap<String, Object>();

    // get class id
    String clazzId = mappingTable.getClassId(moid.getClassname());
    if (clazzId == null) {
      log.error("Could not find classId for moid:" + moid);
      throw new AttributesOperationException(moid, "Could not find classId for moid:" + moid);
    }

    // get oid
    String oid = moid.getObjectId().toString();

    // get oid pattern
    String oidPattern = mappingTable.getOidPattern(moid.getClassname());

    // get oid Number map
    String oidNumbers = mappingTable.getOidNumbers(moid.getClassname());

    // transform the attribute list
    attrList = mappingTable.transform(moid.getClassname(), attrList);

    // convert attrList to Map
    Map<String, Object> attributeMap = convertAttListToMap(moid, attrList);

    result.put(CLAZZID, clazzId);
    result.put(OID, oid);
    if (oidPattern != null) result.put(PATTERN, oidPattern);
    if (oidNumbers != null) result.put(NUMBERS, oidNumbers);
    result.put(ATTRMAP, attributeMap);

    return result;
  }

  private XmlBatch setAttributes(XmlBatch xmlBatch, MOID moid, AttributeList attrList)
    throws AttributesOperationException
  {
    // Builds the map with mapSetAttributes and unpacks it by the same keys; the unchecked cast
    // relies on ATTRMAP holding the map from convertAttListToMap.
    Map<String, ?> map = mapSetAttributes(moid, attrList);

    String clazzId = (String) map.get(CLAZZID);
    String oid = (String) map.get(OID);
    String pattern = (String) map.get(PATTERN);
    String numbers = (String) map.get(NUMBERS);
    Map<String, Object> attrMap = (Map<String, Object>) map.get(ATTRMAP);

    xmlBatch.setAttributes(clazzId, oid, pattern, numbers, attrMap);

    return xmlBatch;
  }

  /**
   * Gives the same class id, oid, pattern and numbers as mapSetAttributes but no attribute map,
   * because get operations name their attributes separately.
   */
  private Map<String, String> mapGetAttributes(MOID moid) throws AttributesOperationException
  {
    Map<String, String> result = new HashMap<String, String>();

    // get class id
    String clazzId = mappingTable.getClassId(moid.getClassname());
    if (clazzId == null) {
      log.error("Could not find classId for moid:" + moid);
      throw new AttributesOperationException(moid, "Could not find classId for moid:" + moid);
    }
    // get oid
    String oid = moid.getObjectId().toString();

    // get oid pattern
    String oidPattern = mappingTable.getOidPattern(moid.getClassname());

    // get oid Number map
    String oidNumbers = mappingTable.getOidNumbers(moid.getClassname());

    result.put(CLAZZID, clazzId);
    result.put(OID, oid);
    if (oidPattern != null) result.put(PATTERN, oidPattern);
    if (oidNumbers != null) result.put(NUMBERS, oidNumbers);

    return result;
  }

  private XmlBatch getAttributes(XmlBatch xmlBatch, MOID moid, String[] attrList)
    throws AttributesOperationException
  {
    // A null attribute array is passed on as null. Otherwise each name is mapped to its XML-RPC id
    // in order, and a name with no id leaves a null at its position.
    String[] convAtts = null;
    if (attrList != null) {
      ArrayList<String> holder = new ArrayList<String>();
      String attrId;
      for (int i = 0; i < attrList.length; i++) {
        attrId = mappingTable.getAttributeId(moid, attrList[i], false, adapter);
        holder.add(attrId);
      }
      convAtts = new String[holder.size()];
      convAtts = holder.toArray(convAtts);
    }

    Map<String, String> map = mapGetAttributes(moid);

    String clazzId = map.get(CLAZZID);
    String oid = map.get(OID);
    String pattern = map.get(PATTERN);
    String numbers = map.get(NUMBERS);
    xmlBatch.getAttributes(clazzId, oid, pattern, numbers, convAtts);

    return xmlBatch;
  }

  /**
   * Parameters are keyed "1", "2", and so on by their position in the list, and their names are
   * ignored. Values are converted with no conversion type, so only MOIDs and attribute lists
   * change form. The operation entry then builds the call map from the MOID and the parameter map,
   * and it throws if the bean or method has no entry.
   */
  private Map mapInvoke(MOID moid, String methodName, AttributeList params)
  {
    XmlRpcBeanMapping beanMapping = mappingTable.getBeanMapping(moid.getClassname());
    OperationEntry entry = beanMapping == null ? null : beanMapping.getOperationEntry(methodName);
    if (entry == null) {
      log.error("Unable to find OperationEntry for " + moid + ", " + methodName);
      throw new AttributesOperationException("Unable to find OperationEntry for " + moid + ", " + methodName);
    }

    HashMap<String, Object> paramMap = new HashMap<String, Object>();
    for (int i = 0; i < params.size(); i++) {
      Attribute attr = params.getAttribute(i);
      String prmId = "" + (i + 1);
      Object val = attr.getValue();
      if (val instanceof AxxValue && !(val instanceof ByteArray)) {
        val = ((AxxValue) val).getValue();
      }
      val = convertToXmlRpc(moid.getClassname(), methodName, null, val);
      paramMap.put(prmId, val);
    }

    Object[] paramArray = new Object[]{moid, paramMap};
    return entry.getInvokeParams(paramArray, adapter);
  }

  private XmlBatch invoke(XmlBatch xmlBatch, MOID moid, String methodName, AttributeList params)
  {
    // The keys "oid", "oidPattern", "oidNumbers", "method" and "paramMap" are read as literals,
    // not as the OID, PATTERN and NUMBERS constants, so they must match what the operation entry
    // puts in its map.
    Map map = mapInvoke(moid, methodName, params);
    String clazzId = (String) map.get(CLAZZID);
    String oid = (String) map.get("oid");
    String pattern = (String) map.get("oidPattern");
    String numbers = (String) map.get("oidNumbers");
    String method = (String) map.get("method");
    Map paramMap = (Map) map.get("paramMap");
    xmlBatch.invoke(clazzId, oid, pattern, numbers, method, paramMap);
    return xmlBatch;
  }

  private XmlBatch create(XmlBatch xmlBatch, String className, AttributeList params, MOID parent)
  {
    // A missing class id aborts the mapping. The attribute map is built against a MOID that has
    // only a class name, so attribute lookups depend on the class alone.
    String classId = mappingTable.getClassId(className);
    if (classId == null) {
      log.error("Could not find classId for class:" + className);
      throw new AttributesOperationException("Could not find classId for class:" + className);
    }

    Map<String, Object> attributeMap = convertAttListToMap(new MOID(className, null, null), params);
    // A null parent is not a MOID, so convertToXmlRpc returns it unchanged and the XML batch gets
    // a null parent; map2XmlBatch always passes null here.
    XmlRpcOID xparent = (XmlRpcOID) convertToXmlRpc(className, null, null, parent);
    xmlBatch.create(classId, attributeMap, xparent);
    return xmlBatch;
  }

  private XmlBatch delete(XmlBatch xmlBatch, MOID moid)
  {
    // Needs only the class id, the oid in toString form and the class's oid pattern and numbers; a
    // missing class id is logged and aborts the mapping.
    String clazzId = mappingTable.getClassId(moid.getClassname());
    if (clazzId == null) {
      log.error("Could not find classId for moid:" + moid);
      throw new AttributesOperationException(moid, "Could not find classId for moid:" + moid);
    }
    String oidPattern = mappingTable.getOidPattern(moid.getClassname());
    String oidNumbers = mappingTable.getOidNumbers(moid.getClassname());
    String oid = moid.getObjectId().toString();
    xmlBatch.delete(clazzId, oid, oidPattern, oidNumbers);
    return xmlBatch;
  }

  public void mapFromXmlBatch(XmlBatch xmlBatch, Batch batch, final RID rid)
  {

    // Results are matched to operations by index, so the batch must be the one this XmlBatch was
    // built from, in the same order. An error result sets a RemoteException, prefixed with the
    // resource id, on the matching operation, and that index still goes on to the type checks
    // below.
    for (int i = 0; i < xmlBatch.size(); i++) {
      if (xmlBatch.hasError(i)) {
        Map result = (Map) xmlBatch.getResult(i);
        RemoteException ex = new RemoteException("[" + rid + "] " + result.get(XmlRpcResource.KEY_ERRORS).toString());
        BatchOp op = batch.getBatchList().get(i);
        op.setException(ex);
      }

      XmlBatchOp xmlOp = xmlBatch.getBatchList().get(i);

      // xml batch operation type 1: get
      if (xmlOp.getType() == XRPCConstants.OP_GET) {

        // Each requested name is mapped to its XML-RPC id, and its value is read from the result
        // map and converted with that attribute's type. Names with no id are left out of the
        // result, and a value absent from the map reaches convertToJava as null.
        Map xmlResult = (Map) xmlOp.getResult();
        BatchGet batchGet = (BatchGet) batch.getBatchList().get(i);
        String[] attributes = batchGet.getAttributes();
        AttributeList result = new AttributeList();
        Object value;
        for (int j = 0; j < attributes.length; j++) {
          String xmlId = mappingTable.getAttributeId(
            batchGet.getMoid(), attributes[j], false, adapter);
          if (xmlId != null) {
            value = xmlResult.get(xmlId);
            String convType = mappingTable.getAttributeType(batchGet.getMoid(), attributes[j]);
            value = convertToJava(batchGet.getMoid().getClassname(), attributes[j], convType, value, batchGet.getMoid().getResourceId());
            result.add(new Attribute(attributes[j], value));
          }
        }
        batchGet.setResult(result);
      }
      else {
        // xml batch operation type 5: invoke
        if (xmlOp.getType() == XRPCConstants.OP_INVOKE) {
          Map xmlResult = (Map) xmlOp.getResult();
          if (xmlResult != null) {
            BatchInvoke batchInvoke = (BatchInvoke) batch.getBatchList().get(i);
            // get result object from xmlrpc result
            Object objVal = xmlResult.get("0");
            if (objVal != null && objVal instanceof XmlRpcOID) {
              Object value = convertToJava(null, null, null, objVal, batchInvoke.getMoid().getResourceId());
              batchInvoke.setResult(value);
            }
          }
        }
      }
    }
  }

  /**
   * Maps a Batch to an XmlBatch.
   * @throws AttributesOperationException
   */
  public XmlBatch map2XmlBatch(Batch batch) throws AttributesOperationException
  {
    // Every operation appends to this one XmlBatch; the helpers return it, so the reassignments
    // below keep the same object.
    XmlBatch xmlBatch = new XmlBatch();

    List<BatchOp> batchList = batch.getBatchList();

    Iterator<BatchOp> iter = batchList.iterator();
    while (iter.hasNext()) {
      MOID moid = null;

      BatchOp op = iter.next();
      int type = op.getType();
      // The numeric type codes follow the comments on each case. An unrecognised code throws and
      // discards the partly built XmlBatch.
      switch (type) {
        case 5: // get
          BatchGet getOp = (BatchGet) op;

          String[] getAttr = getOp.getAttributes();

          moid = getOp.getMoid();

          xmlBatch = getAttributes(xmlBatch, moid, getAttr);
          break;

        case 3: // set
          BatchSet setOp = (BatchSet) op;

          MoAttributeList attributes = setOp.getAttributes();
          moid = attributes.getMOID();
          AttributeList attList = attributes.getAttributeList();

          xmlBatch = setAttributes(xmlBatch, moid, attList);
          break;

        case 1: // create
          BatchCreate createOp = (BatchCreate) op;

          AttributeList paramList = createOp.getAttributeList();
          String clazzName = createOp.getClassName();
          MOID parent = null;
          // Create operations are always mapped with a null parent.
          xmlBatch = create(xmlBatch, clazzName, paramList, parent);
          break;

        case 2: // delete
          BatchDelete deleteOp = (BatchDelete) op;

          MOID deleteMoid = deleteOp.getMoid();

          xmlBatch = delete(xmlBatch, deleteMoid);
          break;

        case 4: // invoke
          BatchInvoke invokeOp = (BatchInvoke) op;

          String methodName = invokeOp.getMethod();

          // Invoke arguments must be Attribute instances, or the cast fails. Their order fixes the
          // parameter numbers that mapInvoke assigns.
          AttributeList params = new AttributeList(5);
          moid = invokeOp.getMoid();

          Object[] args = invokeOp.getArgs();

          for (int j = 0; j < args.length; j++) {
            params.add((Attribute) args[j]);
          }

          xmlBatch = invoke(xmlBatch, moid, methodName, params);

          break;
        default:
          throw new RuntimeException("Batch operation not recognized");
      }
    }

    return xmlBatch;
  }

  /**
   * Method mapXmlRpcWhere
   * Converts the AVLF expressions of a where clause to their XmlRpc form.
   */
  protected ManagedResourceWhere mapXmlRpcWhere(String row_cn, ManagedResourceWhere where)
  {
    // this only handles the simplest of cases - if more complex filters are
    // required, additional functionality must be added

    MOID row = new MOID(row_cn, null, null);
    // The index filter, expression type, row limit and start oid are copied unchanged; only the
    // expressions are rebuilt.
    XmlRpcWhere rc = new XmlRpcWhere();
    rc.setIndexFilter(where.getIndexFilter());
    rc.setAVLFExpressionType(where.getAVLFExpressionType());
    rc.setMaxRows(where.getMaxRows());
    rc.setFromOid(where.getFromOid());

    ArrayList<AVLFExpression> converted = new ArrayList<AVLFExpression>();
    Collection<AVLFExpression> origs = where.getAVLFExpressions();
    Iterator<AVLFExpression> iter = origs.iterator();

    while (iter.hasNext()) {
      AVLFExpression next_expr = iter.next();
      AVLFExpression conv_expr = new AVLFExpression(next_expr.getExpressionType());

      Collection<AVLFOperator> exp_seq = next_expr.getExpressionSequence();
      Iterator<AVLFOperator> exp_iter = exp_seq.iterator();

      // Each operator keeps its operator type but gets the XML-RPC attribute id in place of the
      // attribute name, along with a converted value.
      while (exp_iter.hasNext()) {
        AVLFOperator next_op = exp_iter.next();

        // get attribute id
        String an = next_op.getIdentifier();
        String aid = mappingTable.getAttributeId(row, an, false, adapter);
        String convType = mappingTable.getAttributeType(row, an);

        // get value
        Object val = next_op.getValue();
        if (val instanceof AxxValue && !(val instanceof ByteArray)) {
          val = ((AxxValue) val).getValue();
        }
        else if (val instanceof MFSettings) {
          MFSettings mfexp = (MFSettings) val;
          String bc = mfexp.getBeanClass();
          if (bc != null) {
            mfexp.setClassId(mappingTable.getClassId(bc));
          }
        }
        val = convertToXmlRpc(row.getClassname(), an, convType, val);
        AVLFOperator conv_op = new AVLFOperator(
          next_op.getOperatorType()
          , aid
          , val
        );
        conv_expr.add(conv_op);

      }
      converted.add(conv_expr);
    }

    rc.setAVLFExpression(converted);

    return rc;
  }

  /**
   * Does a reverse lookup from an XML-RPC attribute id to a bean class's attribute name. Only
   * entries whose class is exactly SimpleEntry are compared, so subclasses and other entry kinds
   * never match. The first match is returned, and null when the bean has no mapping or nothing
   * matches.
   */
  public String resolveAttributeId(String beanClassname, String attId)
  {
    XmlRpcBeanMapping bm = mappingTable.getBeanMapping(beanClassname);
    if (bm != null) {
      boolean found = false;
      Iterator<XmlRpcMappingEntry> iter = bm.values().iterator();
      while (iter.hasNext() && !found) {
        XmlRpcMappingEntry next = iter.next();
        if (next.getClass() == SimpleEntry.class) {
          if (attId.equals(((SimpleEntry) next).getAttributeId())) {
            return next.getAttribute();
          }
        }
      }
    }
    return null;
  }

  public XmlRpcMappingTable getMappingTable()
  {
    return mappingTable;
  }

}
