package no.dravivio.il.xmlrpc.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.xmlrpc.AxxRpcMapper;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;

/**
 * Adds rows to a table by creating one NE instance per row, all in one batch. The parameters are
 * the table's MOID, the rows' attribute lists, the row bean class and the AxxRpcMapper. The result
 * iterates, per row in order, the new row's MOID or the AxxRpcException of the NE's refusal.
 */
public class DefaultAddRowStrategy extends OperationStrategy {

	public Object invoke(Object[] params, XmlRpcAdapter adapter, OperationEntry opEntry) {
		MOID tableMoid = (MOID) params[0];
		List<AttributeList> attLists = (List<AttributeList>) params[1];
		String rowClassname = (String) params[2];
		AxxRpcMapper mapper = (AxxRpcMapper) params[3];

		XmlBatch batch = new XmlBatch();
		for (AttributeList atts : attLists) {
			// mapAddRow gives the class id, attribute map and parent oid under the AxxRpcMapper
			// keys.
			Map<String, Object> row = mapper.mapAddRow(tableMoid, atts, rowClassname);
			batch.create((String) row.get(AxxRpcMapper.CLAZZID), (Map<String, Object>) row.get(AxxRpcMapper.ATTRMAP),
					(XmlRpcOID) row.get(AxxRpcMapper.ROWPARENT));
		}
		// All rows go to the NE in one batch.
		XmlBatch result = adapter.executeBatch(batch);
		// Only a batch-wide error throws; a refusal of single rows is reported in the result.
		if (result.hasError()) {
			throw new AttributesOperationException(result.getError().toString());
		}
		List<Object> rows = new ArrayList<Object>();
		// Results come in the order of attLists, so result i belongs to row i.
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> res = (Map<String, Object>) result.getResult(i);
			if (result.hasError(i)) {
				rows.add(res.get("ERROR"));
			}
			else {
				// The new row's oid is under key "0"; the MOID gets the row class and the table's
				// resource id.
				rows.add(new MOID(rowClassname, ((XmlRpcOID) res.get("0")).getObjectId(), tableMoid.getResourceId()));
			}
		}
		return new AxxIteratorWrapper(rows.iterator());
	}
}
