package no.dravivio.il.axxrpc.batch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.expr.IWhere;
import no.dravivio.il.xmlrpc.XmlRpcOID;

/**
 * An ordered list of operations sent to the NE in one go. The builders add an operation and
 * return it; after execution, result i and error state i belong to operation i. An error of the
 * batch as a whole (no session, a broken response) is kept apart from the operations' errors.
 */
public class XmlBatch {

	/**
	 * The order of adding is the order sent and the index of results and errors.
	 */
	private List<XmlBatchOp> batchList = new ArrayList<XmlBatchOp>();
	private Throwable error = null;

	/**
	 * Without an attribute list all attributes are read.
	 */
	public XmlBatchGet getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers) {
		return getAttributes(clazzId, oid, oidPattern, oidNumbers, null);
	}

	/**
	 * @param attributes the ids of the attributes to read; null for all
	 */
	public XmlBatchGet getAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
			String[] attributes) {
		return add(new XmlBatchGet(clazzId, oid, oidPattern, oidNumbers, attributes));
	}

	public XmlBatchSet setAttributes(String clazzId, String oid, String oidPattern, String oidNumbers,
			Map<String, Object> attrMap) {
		return add(new XmlBatchSet(clazzId, oid, oidPattern, oidNumbers, attrMap));
	}

	public XmlBatchCreate create(String clazzId, Map<String, Object> attrMap, XmlRpcOID parent) {
		return add(new XmlBatchCreate(clazzId, attrMap, parent));
	}

	public XmlBatchDelete delete(String clazzId, String oid, String oidPattern, String oidNumbers) {
		return add(new XmlBatchDelete(clazzId, oid, oidPattern, oidNumbers));
	}

	public XmlBatchInvoke invoke(String clazzId, String oid, String oidPattern, String oidNumbers, String method,
			Map<String, Object> paramMap) {
		return add(new XmlBatchInvoke(clazzId, oid, oidPattern, oidNumbers, method, paramMap));
	}

	public XmlBatchGetMany getMany(String clazzId, String objIdStart, String filter, String pattern, String numbers) {
		return add(new XmlBatchGetMany(clazzId, objIdStart, filter, pattern, numbers));
	}

	public XmlBatchGetMany2 getMany2(String clazzId, String objIdStart, String filter, String pattern,
			String numbers, IWhere where) {
		return add(new XmlBatchGetMany2(clazzId, objIdStart, filter, pattern, numbers, where));
	}

	public XmlBatchLogin login(String user, String password) {
		return add(new XmlBatchLogin(user, password));
	}

	public XmlBatchLogout logout() {
		return add(new XmlBatchLogout());
	}

	/**
	 * Returns the operation itself, so the caller can keep it and read its result after execution.
	 */
	private <T extends XmlBatchOp> T add(T op) {
		batchList.add(op);
		return op;
	}

	public List<XmlBatchOp> getBatchList() {
		// The list itself, not a copy; changes to it change the batch.
		return batchList;
	}

	public Iterator<XmlBatchOp> iterator() {
		return batchList.iterator();
	}

	public int size() {
		return batchList.size();
	}

	/**
	 * Only the batch-wide error; an operation's own error is hasError(i).
	 */
	public boolean hasError() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	/**
	 * i is the operation's place in adding order; out of range throws IndexOutOfBoundsException.
	 */
	public boolean hasError(int i) {
		return batchList.get(i).hasError();
	}

	public boolean hasWarning(int i) {
		return batchList.get(i).hasWarning();
	}

	public Object getResult(int i) {
		return batchList.get(i).getResult();
	}
}
