package no.dravivio.il.xmlrpc;

/**
 * The id of one instance on the NE: its class id and its object id "classId:index", where the
 * index is the dot-separated index parts ("177:3", "174:1.01005e000001"). Pattern and numbers say
 * how the index parts are sent (see AxxXmlParser.createMoid). Two ids are equal when class id and
 * object id are.
 */
public class XmlRpcOID {

	private String classId = null;
	private String objectId = null;
	private String index = null;
	private String oidPattern = null;
	private String oidNumbers = null;

	/**
	 * @param objectId the object id; its index is the part after the first ':', none without one
	 */
	public XmlRpcOID(String classId, String objectId, String oidPattern, String oidNumbers) {
		this.classId = classId;
		this.objectId = objectId;
		// A null objectId throws a NullPointerException. Only the first ':' splits, so "174:1:2"
		// gives index "1:2"; without any ':' the index is null.
		int idxPos = objectId.indexOf(":");
		this.index = idxPos == -1 ? null : objectId.substring(idxPos + 1);
		this.oidPattern = oidPattern;
		this.oidNumbers = oidNumbers;
	}

	/**
	 * @param name the name of the class (unused: ids read from the NE only know the class id)
	 */
	public XmlRpcOID(String classId, String name, String index, String oidPattern, String oidNumbers) {
		// name is ignored. Class "177" with index "3" gives "177:3"; a null index gives
		// "177:null".
		this(classId, classId + ":" + index, oidPattern, oidNumbers);
	}

	public String getClassId() {
		return classId;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getOIDIndex() {
		return index;
	}

	public String getOidPattern() {
		return oidPattern;
	}

	public String getOidNumbers() {
		return oidNumbers;
	}

	public boolean equals(Object o) {
		if (!(o instanceof XmlRpcOID)) {
			return false;
		}
		XmlRpcOID other = (XmlRpcOID) o;
		// Pattern and numbers do not count for equality.
		return classId.equals(other.classId) && objectId.equals(other.objectId);
	}

	public int hashCode() {
		// The hash uses objectId alone, which keeps it consistent with equals.
		return objectId.hashCode();
	}

	public String toString() {
		return objectId;
	}
}
