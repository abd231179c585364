// Stand-in for the host's resource id: names one managed resource (one NE) in the host.
package no.dravivio.mgt;

public class RID {

	private final String id;

	public RID(String id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		return o instanceof RID && id.equals(((RID) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
