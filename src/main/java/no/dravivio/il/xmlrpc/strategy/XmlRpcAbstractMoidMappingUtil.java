package no.dravivio.il.xmlrpc.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for translating abstract OID to real OID based on ClaId.
 */

public class XmlRpcAbstractMoidMappingUtil {

    /**
     * Each rule number is a 1-based position in the index, e.g. "X:3.6.3" with rule "2.3.1" gives
     * "X:6.3.3". The OID must contain ':' and every rule number must be within the index length,
     * or an array index exception is thrown.
     */
    public static String mapOidFromAbstractStructure(String abstractOid, String moidMappingRule) {
        // I.e. 'TxMsgsCallExternal:3.6.3' (after getIndex part from OID)
        // Need ot be parsed and mapped against moidMappingRule='2.3.1' which gives 'TxMsgsCallExternal:6.3.3'
        String[] classRuleArray = moidMappingRule.split("\\.");
        List<Integer> abstractNumbering = new ArrayList<Integer>();
        for (int i = 0; i < classRuleArray.length; i++) {
            abstractNumbering.add(Integer.valueOf(classRuleArray[i]));
        }

        String[] classIndexSplit = abstractOid.split("\\:");
        String[] splittedAbstractOid = classIndexSplit[1].split("\\.");

        StringBuilder sb = new StringBuilder();
        for (Integer value : abstractNumbering) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(splittedAbstractOid[value - 1]);
        }
        return classIndexSplit[0] + ":" + sb.toString();
    }

}
