package no.dravivio.il.axxrpc.batch;

/**
 * Lists the instances of a class, one page at a time: the page starts after objIdStart when it is
 * set, and holds the instances whose index matches the index filter. The NE's has-more flag is
 * "1" when a further page exists.
 */
public class XmlBatchGetMany extends XmlBatchOp {

	private String indexFilter = null;
	/**
	 * null until the response sets it; only "1" means a further page.
	 */
	private String hasMoreFlag = null;

	public XmlBatchGetMany(String clazzId, String objIdStart, String indexFilter, String indexPattern,
			String indexNumbers) {
		// objIdStart, pattern and numbers are stored as the base's oid, pattern and numbers; the
		// getters below read them back under these names.
		super(clazzId, objIdStart, indexPattern, indexNumbers);
		this.indexFilter = indexFilter;
	}

	public int getType() {
		return OP_GETMANY;
	}

	public String getObjIdStart() {
		return getOid();
	}

	public String getIndexFilter() {
		return indexFilter;
	}

	public String getIndexPattern() {
		return getOidPattern();
	}

	public String getIndexNumbers() {
		return getOidNumbers();
	}

	public String getHasMoreFlag() {
		return hasMoreFlag;
	}

	public void setHasMoreFlag(String hasMoreFlag) {
		this.hasMoreFlag = hasMoreFlag;
	}
}
