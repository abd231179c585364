package no.dravivio.il.axxrpc.batch;

import java.util.ArrayList;
import java.util.Collection;

import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.query.avlf.AVLFExpression;

/**
 * Lists the instances of a class with their attributes (protocol 1.3), one page at a time. Beside
 * the index filter, a ManagedResourceWhere gives the attribute value filter and the page size
 * (its max rows; -1 leaves the size to the NE).
 */
public class XmlBatchGetMany2 extends XmlBatchGetMany {

	/**
	 * -1 is kept when no ManagedResourceWhere is given, so the page size is left to the NE.
	 */
	private int maximumEntries = -1;
	private int avlfType = ManagedResourceWhere.AVLF_AND;
	private Collection<AVLFExpression> avlfExpressions = new ArrayList<AVLFExpression>();

	public XmlBatchGetMany2(String clazzId, String objIdStart, String indexFilter, String indexPattern,
			String indexNumbers, IWhere where) {
		super(clazzId, objIdStart, indexFilter, indexPattern, indexNumbers);
		// Any other IWhere, null included, keeps the defaults: no row limit, AND, and an empty
		// filter list.
		if (where instanceof ManagedResourceWhere) {
			ManagedResourceWhere mrw = (ManagedResourceWhere) where;
			maximumEntries = mrw.getMaxRows();
			avlfType = mrw.getAVLFExpressionType();
			avlfExpressions = mrw.getAVLFExpressions();
		}
	}

	public int getType() {
		return OP_GETMANY2;
	}

	public int getMaximumEntries() {
		return maximumEntries;
	}

	public int getAVLFType() {
		return avlfType;
	}

	public Collection<AVLFExpression> getAVLFExpressions() {
		return avlfExpressions;
	}
}
