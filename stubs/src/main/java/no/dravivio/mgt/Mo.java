// Stand-in for the host's managed object: an object the host holds for an NE's object, known by
// its MOID.
package no.dravivio.mgt;

public class Mo {

	private MOID moid;

	public MOID getMOID() {
		return moid;
	}

	public void setMOID(MOID moid) {
		this.moid = moid;
	}
}
