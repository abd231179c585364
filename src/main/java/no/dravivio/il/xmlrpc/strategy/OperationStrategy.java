/*
 * Turns an operation call on a managed bean into an XML-RPC invoke on the adapter. createEntry
 * builds an OperationEntry from the operId, paramInfo and convertParam fields. The entry's invoke
 * calls back here, and getInvokeParams gathers the class id, object id, oid pattern and numbers,
 * method and parameter map that are passed to the adapter. The entry's bean mapping must be set
 * before a call.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class OperationStrategy implements XmlRpcStrategy {

    /**
     * Keys of the map built by getInvokeParams and read back by invoke.
     */
    public static final String PARAMMAP = "paramMap";
    public static final String METHOD = "method";
    public static final String OIDPATTERN = "oidPattern";
    public static final String OIDNUMBERS = "oidNumbers";
    public static final String OID = "oid";
    public static final String CLAZZID = "clazzId";

    private static Logger cat = Logger.getLogger();

    public int getStrategyType() {
        return 2;
    }

    public Object invoke(Object[] params, XmlRpcAdapter adapter, OperationEntry opEntry) {
        Map<String, Object> map = getInvokeParams(params, adapter, opEntry);

        String clazzId = (String) map.get(CLAZZID);
        String oid = (String) map.get(OID);
        String oidPattern = (String) map.get(OIDPATTERN);
        String oidNumbers = (String) map.get(OIDNUMBERS);
        String method = (String) map.get(METHOD);
        Map<String, Object> paramMap = (Map<String, Object>) map.get(PARAMMAP);

        return adapter.invoke(clazzId, oid, oidPattern, oidNumbers, method, paramMap);
    }

    public Map<String, Object> getInvokeParams(Object[] params, XmlRpcAdapter adapter, OperationEntry opEntry) {
        Map<String, Object> retvalue = new HashMap<String, Object>();
        // params must hold the target MOID at index 0 and the parameter map at index 1; the map is
        // passed on as is.
        MOID invMoid = (MOID) params[0];
        Map<String, Object> paramMap = (Map<String, Object>) params[1];

        String clazzId = opEntry.getBeanMapping().getClassId();

        String oid = "invoke";
        // The object id is "invoke" plus the MOID's index part after a colon, so index "2.5" gives
        // "invoke:2.5"; with no index it stays "invoke".
        String oidIdx = MOIDUtil.getIndexPart(invMoid);
        if (oidIdx != null) {
            oid = oid + ":" + oidIdx;
        }
        String oidPattern = opEntry.getBeanMapping().getOidPattern();
        String method = opEntry.getOperationId();

        retvalue.put(CLAZZID, clazzId);
        retvalue.put(OID, oid);
        retvalue.put(OIDPATTERN, oidPattern);
        retvalue.put(OIDNUMBERS, opEntry.getBeanMapping().getOidNumbers());
        retvalue.put(METHOD, method);
        retvalue.put(PARAMMAP, paramMap);

        return retvalue;
    }

    public OperationEntry createEntry(XmlRpcBeanMapping beanMapping, String operation, Map<String, Map<String, String>>fields) {
        OperationEntry entry = null;
        String invokeId = null;
        String paramInfoStr = null;
        Map<String, String> paramConvert = null;
        Map<String, String> operIdMap = fields.get("operId");
        if (operIdMap != null) {
            invokeId = operIdMap.get("value");
        }
        Map<String, String> paramInfoMap = fields.get("paramInfo");
        if (paramInfoMap != null) {
            paramInfoStr = paramInfoMap.get("value");
        }
        Map<String, String> convertParamMap = fields.get("convertParam");
        if (convertParamMap != null) {
            String convertParamStr = convertParamMap.get("value");
            if (convertParamStr != null) {
                // convertParam holds comma-separated items of the form name-attribute-type, so
                // "x-Speed-int" stores xAttName=Speed and xAttType=int. Each item needs at least
                // three dash-separated parts, or the array access throws.
                String[] paramSplit = convertParamStr.split("\\,");
                for (int i = 0; i < paramSplit.length; i++) {
                    String[] values = paramSplit[i].split("\\-");
                    if (paramConvert == null) {
                        paramConvert = new HashMap<String, String>();
                    }
                    paramConvert.put(values[0] + "AttName", values[1]);
                    paramConvert.put(values[0] + "AttType", values[2]);
                }
            }

        }

        // Without operId no entry is made, and null is returned after a warning.
        if (invokeId != null) {
            String _invokeId = null;

            /*
            * Use the mapped id if one exists
            */
            _invokeId = AbstractXmlRpcMappingStrategy.ATTID_MAP.get(invokeId);

            if (_invokeId == null) {
                _invokeId = invokeId;
            }

            entry = new OperationEntry(operation, _invokeId, paramInfoStr, paramConvert, this);
            entry.setOperationName(operation);
        } else {
            cat.warn("InvokeId not found for operation " + operation + " in " + beanMapping.getBeanClassname());
        }
        return entry;
    }


}
