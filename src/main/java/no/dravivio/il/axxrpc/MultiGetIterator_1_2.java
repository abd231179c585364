package no.dravivio.il.axxrpc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.il.xmlrpc.MOIDFilterWhere;
import no.dravivio.il.xmlrpc.XmlRpcOID;
import no.dravivio.il.xmlrpc.avlf.expr.MFSettings;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.avlf.AVLFExpression;
import no.dravivio.mgt.query.avlf.AVLFOperator;

/**
 * Iterates the rows of a class with protocol 1.2, which has no getm2: the instances come page by
 * page from getInstances with the index filter, their attributes from one multipleGetAttributes
 * per block, and the attribute value filter of a ManagedResourceWhere is applied here. Each row
 * maps attribute ids to values, and "0" to the instance's XmlRpcOID.
 */
public class MultiGetIterator_1_2 implements AxxIterator {

	private String classId = null;
	private String ptrn = null;
	private String numbers = null;
	/**
	 * Set only for a ManagedResourceWhere; null lets every row pass.
	 */
	private ManagedResourceWhere avlfWhere = null;
	private AxxRpcAdapter adapter = null;
	private AxxIterator instIter = null;

	/**
	 * @param rid the resource the rows belong to (unused: rows carry the NE's ids)
	 */
	public MultiGetIterator_1_2(String classId, String ptrn, String numbers, IWhere where, RID rid,
			AxxRpcAdapter adapter) {
		this.classId = classId;
		this.ptrn = ptrn;
		this.numbers = numbers;
		this.adapter = adapter;
		String filter = null;
		String fromOid = null;
		if (where instanceof MOIDFilterWhere) {
			filter = ((MOIDFilterWhere) where).getIndexFilter();
		}
		else if (where instanceof ManagedResourceWhere) {
			avlfWhere = (ManagedResourceWhere) where;
			filter = avlfWhere.getIndexFilter();
			fromOid = avlfWhere.getFromOid();
		}
		// The from-oid and index filter go to the NE; the attribute value filter is applied here
		// in next_n.
		instIter = adapter.getInstances(classId, fromOid, filter, ptrn, numbers);
	}

	public boolean hasNext() {
		return instIter.hasNext();
	}

	/**
	 * Blocks whose rows all fail the attribute value filter are skipped, so an empty array comes
	 * only when no instance is left.
	 */
	public Object[] next_n(int n) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Loops until a row passes or the instances run out, so a block whose rows all fail is not
		// taken as the end.
		while (rows.isEmpty() && instIter.hasNext()) {
			Object[] ids = instIter.next_n(n);
			String[] oids = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				oids[i] = ((XmlRpcOID) ids[i]).getObjectId();
			}
			// One call for the whole block; the result is keyed by object id.
			Map<String, Object> attrs = adapter.multipleGetAttributes(classId, oids, ptrn, numbers);
			for (int i = 0; i < ids.length; i++) {
				// Copied so that adding "0" leaves the adapter's map unchanged.
				Map<String, Object> row = new HashMap<String, Object>((Map<String, Object>) attrs.get(oids[i]));
				row.put("0", ids[i]);
				if (avlfWhere == null || matches(row, avlfWhere.getAVLFExpressions(), avlfWhere.getAVLFExpressionType())) {
					rows.add(row);
				}
			}
		}
		return rows.toArray();
	}

	public void close() {
		instIter.close();
	}

	/**
	 * Each expression combines its operators by AND (type 1) or OR; the expressions are combined
	 * by the where's type. No expression matches every row.
	 */
	static boolean matches(Map<String, Object> row, Collection<AVLFExpression> expressions, int type) {
		if (expressions.isEmpty()) {
			return true;
		}
		// With AND the first false expression ends the check, with OR the first true one.
		boolean and = type == ManagedResourceWhere.AVLF_AND;
		for (AVLFExpression exp : expressions) {
			boolean expAnd = exp.getExpressionType() == 1;
			boolean res = expAnd;
			for (AVLFOperator op : exp.getExpressionSequence()) {
				// The first operator result unlike the expression's own type decides it: a false
				// one under AND, a true one under OR.
				if (matches(row.get(op.getIdentifier()), op.getOperatorType(), op.getValue()) != expAnd) {
					res = !expAnd;
					break;
				}
			}
			if (res != and) {
				return res;
			}
		}
		// Every expression gave the neutral result: true for AND, false for OR.
		return and;
	}

	/**
	 * Types 1 to 6 compare (eq, neq, lt, lte, gt, gte), numbers by value and other values by their
	 * text; 10 matches a reference by class and index filter ("*" for any part), 11 a missing or
	 * null reference, 12 an existing reference. A missing attribute fails a comparison.
	 */
	private static boolean matches(Object attr, int opType, Object value) {
		// An XmlRpcOID with class id "0" does not count as a reference.
		boolean isRef = attr instanceof XmlRpcOID && !"0".equals(((XmlRpcOID) attr).getClassId());
		if (opType == 10) {
			MFSettings mf = (MFSettings) value;
			XmlRpcOID ref = (XmlRpcOID) attr;
			// The index filter becomes a regular expression: "." is literal and "*" matches one
			// part without dots, e.g. "1.*" matches "1.5" but not "1.5.2".
			return isRef && (mf.getClassId() == null || mf.getClassId().equals(ref.getClassId()))
					&& (mf.getIndexFilter() == null || ref.getOIDIndex().matches(
							mf.getIndexFilter().replace(".", "\\.").replace("*", "[^.]+")));
		}
		else if (opType == 11 || opType == 12) {
			return isRef == (opType == 12);
		}
		// Only types 10 to 12 handle a missing attribute; every comparison with it fails.
		if (attr == null) {
			return false;
		}
		int cmp;
		if (attr instanceof Number && value instanceof Number) {
			// Compared through BigDecimal so numbers of different types compare by value, e.g.
			// Integer 2 equals Double 2.0.
			cmp = new BigDecimal(attr.toString()).compareTo(new BigDecimal(value.toString()));
		}
		else {
			// Otherwise text order ignoring case, so "10" comes before "9".
			cmp = attr.toString().compareToIgnoreCase(value.toString());
		}
		switch (opType) {
			case 2: return cmp != 0;
			case 3: return cmp < 0;
			case 4: return cmp <= 0;
			case 5: return cmp > 0;
			case 6: return cmp >= 0;
			// Type 1 and any unknown type test for equality.
			default: return cmp == 0;
		}
	}
}
