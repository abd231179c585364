package no.dravivio.il.axxrpc;

import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.il.xmlrpc.MOIDFilterWhere;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.RID;

/**
 * Iterates the rows of a class over all pages with protocol 1.3: each page is one getm2 through
 * getIterator_1_3, the next one from after the last row given out. Each row maps attribute ids
 * to values, and "0" to the instance's XmlRpcOID.
 */
public class GetM2Iterator implements AxxIterator {

	private String classId = null;
	private String ptrn = null;
	private String numbers = null;
	private IWhere where = null;
	private String filter = null;
	private AxxRpcAdapter adapter = null;
	private AxxIterator iter = null;
	/**
	 * The object id of the last row given out; the next page starts after it. It starts at the
	 * where's from-oid when a ManagedResourceWhere gives one.
	 */
	private String contFrom = null;

	/**
	 * @param rid the resource the rows belong to (unused: rows carry the NE's ids)
	 */
	public GetM2Iterator(String classId, String ptrn, String numbers, IWhere where, RID rid, AxxRpcAdapter adapter) {
		this.classId = classId;
		this.ptrn = ptrn;
		this.numbers = numbers;
		this.where = where;
		this.adapter = adapter;
		if (where instanceof MOIDFilterWhere) {
			filter = ((MOIDFilterWhere) where).getIndexFilter();
		}
		else if (where instanceof ManagedResourceWhere) {
			filter = ((ManagedResourceWhere) where).getIndexFilter();
			contFrom = ((ManagedResourceWhere) where).getFromOid();
		}
		iter = adapter.getIterator_1_3(classId, contFrom, filter, ptrn, numbers, where);
	}

	public boolean hasNext() {
		// A new page is fetched only when this one is used up and the NE said it has more.
		if (!iter.hasNext() && iter instanceof GetInstancesIterator && ((GetInstancesIterator) iter).hasMore()) {
			iter = adapter.getIterator_1_3(classId, contFrom, filter, ptrn, numbers, where);
		}
		return iter.hasNext();
	}

	public Object[] next_n(int n) {
		Object[] next = iter.next_n(n);
		if (next.length > 0) {
			// The row's own XmlRpcOID sits under "0"; starting the next page after it keeps rows
			// from repeating.
			contFrom = ((XmlRpcOID) ((Map) next[next.length - 1]).get("0")).getObjectId();
		}
		return next;
	}

	public void close() {
		iter.close();
	}
}
