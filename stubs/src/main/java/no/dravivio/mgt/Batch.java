// Stand-in for the host's batch: operations on managed objects run in one go by their resource.
package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Batch {

	private final List<BatchOp> ops = new ArrayList<BatchOp>();

	public BatchGet getAttribute(MOID moid, String attribute) {
		return getAttributes(moid, new String[] { attribute });
	}

	public BatchGet getAttributes(MOID moid, String[] attributes) {
		return add(new BatchGet(moid, attributes));
	}

	public BatchSet setAttributes(MoAttributeList attributes) {
		return add(new BatchSet(attributes));
	}

	private <T extends BatchOp> T add(T op) {
		ops.add(op);
		return op;
	}

	public List<BatchOp> getBatchList() {
		return ops;
	}

	public Iterator<BatchOp> iterator() {
		return ops.iterator();
	}

	public boolean isEmpty() {
		return ops.isEmpty();
	}

	public int size() {
		return ops.size();
	}
}
