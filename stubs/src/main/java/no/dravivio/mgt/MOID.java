// Stand-in for the host's managed object id: bean class name, object id and resource id. An
// object id may start with a context, "<ctx>".
package no.dravivio.mgt;

import java.util.Objects;

public class MOID {

	/** The id of no object. */
	public static final MOID NULL = new MOID(null, null, null);

	private final String classname;
	private final ObjectId objectId;
	private final RID rid;

	public MOID(String classname, String objectId, RID rid) {
		this.classname = classname;
		this.objectId = objectId == null ? null : new ObjectId(objectId);
		this.rid = rid;
	}

	/** The MOID of a text as toString gives it: "[rid]classname:objectId". */
	public static MOID createMOID(String text) {
		int ridEnd = text.indexOf(']');
		int colon = text.indexOf(':', ridEnd);
		String rid = text.substring(1, ridEnd);
		String objectId = text.substring(colon + 1);
		return new MOID(text.substring(ridEnd + 1, colon), objectId.equals("null") ? null : objectId,
				rid.equals("null") ? null : new RID(rid));
	}

	public String getClassname() {
		return classname;
	}

	/** null when the MOID names no object. */
	public ObjectId getObjectId() {
		return objectId;
	}

	public RID getResourceId() {
		return rid;
	}

	/** The context the object id starts with, "<ctx>", or "" when it has none. */
	public String getContext() {
		String id = objectId == null ? "" : objectId.getId();
		return id.startsWith("<") && id.indexOf('>') != -1 ? id.substring(0, id.indexOf('>') + 1) : "";
	}

	public boolean isNull() {
		return classname == null && objectId == null;
	}

	public boolean equals(Object o) {
		if (!(o instanceof MOID)) {
			return false;
		}
		MOID m = (MOID) o;
		return Objects.equals(classname, m.classname) && Objects.equals(objectId, m.objectId) && Objects.equals(rid, m.rid);
	}

	public int hashCode() {
		return Objects.hash(classname, objectId, rid);
	}

	public String toString() {
		return "[" + rid + "]" + classname + ":" + objectId;
	}

	/** The object id of a MOID. */
	public static class ObjectId {

		private final String id;

		ObjectId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public boolean equals(Object o) {
			return o instanceof ObjectId && id.equals(((ObjectId) o).id);
		}

		public int hashCode() {
			return id.hashCode();
		}

		public String toString() {
			return id;
		}
	}
}
