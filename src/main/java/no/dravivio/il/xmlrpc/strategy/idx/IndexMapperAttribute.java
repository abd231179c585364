/*
 * Maps an index array to the value of another object's attribute, fetched through the adapter, and
 * appends that value to the output.
 */
package no.dravivio.il.xmlrpc.strategy.idx;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.OperationException;

public class IndexMapperAttribute implements IndexMapper {
    private char dot = '.';
    private String cid;
    private String aid;

    /**
     * arg must contain a dot: the text before the first dot is the class id and the rest is the
     * attribute id, so "a.b.c" gives "a" and "b.c".
     */
    public IndexMapperAttribute(String arg) {
        cid = arg.substring(0, arg.indexOf(dot));
        aid = arg.substring(arg.indexOf(dot)+1);
    }

    public void map(int[] input, StringBuffer output, XmlRpcAdapter adapter) {
        String oid = "attMapper:";
        String ptrn = null;
        String nbrs = null;
        // Index {1,2} produces "attMapper:1.2"; the pattern and numbers are passed as null.
        String oidValue = appendIndex(oid, input);
        Map attrMap = adapter.getAttributes(cid, oidValue, ptrn, nbrs);
        Object attrValue = attrMap.get(aid);
        // A missing value, or an OperationException stored in its place, aborts the mapping.
        if(attrValue == null || attrValue instanceof OperationException)
            throw new OperationException("Attribute does not exist");
        output.append(attrValue);
    }

    private String appendIndex(String oid, int index[])
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(oid);
        for(int i = 0; i < index.length; i++)
        {
            buffer.append(index[i]);
            if(i < index.length - 1)
                buffer.append(dot);
        }

        return buffer.toString();
    }


}
