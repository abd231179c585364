// Stand-in for the host's query condition on a managed resource: an index filter, where to go on
// from, a row limit and attribute value filter expressions combined by AND or OR.
package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.dravivio.common.expr.IWhere;
import no.dravivio.mgt.query.avlf.AVLFExpression;

public class ManagedResourceWhere implements IWhere {

	public static final int AVLF_AND = 1;
	public static final int AVLF_OR = 2;

	private String indexFilter;
	private String fromOid;
	private int maxRows = -1;
	private int avlfType = AVLF_AND;
	private List<AVLFExpression> expressions = new ArrayList<AVLFExpression>();

	public String getIndexFilter() {
		return indexFilter;
	}

	public void setIndexFilter(String indexFilter) {
		this.indexFilter = indexFilter;
	}

	public String getFromOid() {
		return fromOid;
	}

	public void setFromOid(String fromOid) {
		this.fromOid = fromOid;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public int getAVLFExpressionType() {
		return avlfType;
	}

	public void setAVLFExpressionType(int type) {
		avlfType = type;
	}

	public Collection<AVLFExpression> getAVLFExpressions() {
		return expressions;
	}

	public void addAVLFExpression(AVLFExpression expression) {
		expressions.add(expression);
	}

	/** The conditions as text: the index filter, then the expressions joined by AND or OR. */
	public String getStatement() {
		StringBuilder sb = new StringBuilder(indexFilter == null ? "" : "MOIDIdx=" + indexFilter);
		for (AVLFExpression expression : expressions) {
			sb.append(sb.length() == 0 ? "" : avlfType == AVLF_AND ? " AND " : " OR ").append(expression);
		}
		return sb.toString();
	}
}
