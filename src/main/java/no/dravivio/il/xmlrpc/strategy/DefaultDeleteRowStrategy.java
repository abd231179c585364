package no.dravivio.il.xmlrpc.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.xmlrpc.XmlRpcAdapter;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Deletes table rows by deleting their NE instances, all in one batch. The parameters are the
 * rows' MOIDs, the row bean class and the mapping table. The result iterates, per row in order,
 * the row's MOID or the AxxRpcException of the NE's refusal.
 */
public class DefaultDeleteRowStrategy extends OperationStrategy {

	public Object invoke(Object[] params, XmlRpcAdapter adapter, OperationEntry opEntry) {
		MOIDList rowMoids = (MOIDList) params[0];
		String rowClassname = (String) params[1];
		XmlRpcMappingTable table = (XmlRpcMappingTable) params[2];

		XmlBatch batch = new XmlBatch();
		for (MOID row : rowMoids) {
			// Every row uses the class id, oid pattern and numbers of rowClassname; only the
			// object id differs.
			batch.delete(table.getClassId(rowClassname), row.getObjectId().getId(), table.getOidPattern(rowClassname),
					table.getOidNumbers(rowClassname));
		}
		XmlBatch result = adapter.executeBatch(batch);
		// Only a batch-wide error throws; a refusal of single rows is reported in the result.
		if (result.hasError()) {
			throw new AttributesOperationException(result.getError().toString());
		}
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < result.size(); i++) {
			// Result i is matched to rowMoids.get(i), so the batch order must equal the input
			// order.
			rows.add(result.hasError(i) ? ((Map<String, Object>) result.getResult(i)).get("ERROR") : rowMoids.get(i));
		}
		return new AxxIteratorWrapper(rows.iterator());
	}
}
