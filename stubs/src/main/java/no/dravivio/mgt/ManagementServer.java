// Stand-in for the host's management server interface: the host's entry to every managed
// object; the host stand-in gives the implementation. Called members only.
package no.dravivio.mgt;

public interface ManagementServer {

	Object getAttribute(MOID moid, String attribute);

	Object invoke(MOID moid, String operation, Object[] args, String[] signature);

	MOIDList queryMBeans(MOID pattern);
}
