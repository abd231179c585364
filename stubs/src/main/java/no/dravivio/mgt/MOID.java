// Stand-in for the host's managed object id: bean class name, object id and resource id.
package no.dravivio.mgt;

public class MOID {

	private final String classname;
	private final String objectId;
	private final RID rid;

	public MOID(String classname, String objectId, RID rid) {
		this.classname = classname;
		this.objectId = objectId;
		this.rid = rid;
	}

	public String getClassname() {
		return classname;
	}

	public RID getResourceId() {
		return rid;
	}

	public String toString() {
		return "[" + rid + "]" + classname + ":" + objectId;
	}
}
