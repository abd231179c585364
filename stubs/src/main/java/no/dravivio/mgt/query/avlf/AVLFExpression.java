// Stand-in for the host's attribute value filter expression: operators combined by AND (type 1)
// or OR.
package no.dravivio.mgt.query.avlf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AVLFExpression {

	private final int type;
	private final List<AVLFOperator> sequence = new ArrayList<AVLFOperator>();

	public AVLFExpression(int type) {
		this.type = type;
	}

	public int getExpressionType() {
		return type;
	}

	public Collection<AVLFOperator> getExpressionSequence() {
		return sequence;
	}

	public void add(AVLFOperator operator) {
		sequence.add(operator);
	}

	/** Adds the condition "attribute equals value" (operator type 1). */
	public void addEquals(String attribute, Object value) {
		add(new AVLFOperator(1, attribute, value));
	}

	public String toString() {
		return (type == 1 ? "AND" : "OR") + sequence;
	}
}
