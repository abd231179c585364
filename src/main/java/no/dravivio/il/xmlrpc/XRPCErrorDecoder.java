package no.dravivio.il.xmlrpc;

import no.dravivio.il.axxrpc.AxxRpcException;
import no.dravivio.mgt.MOID;

/**
 * Turns an error the NE gives for an operation on a bean into a message for the user, naming the
 * bean attribute the error refers to (the NE names it by its attribute id).
 */
public class XRPCErrorDecoder {

	private String eqType = null;

	public XRPCErrorDecoder(String eqType) {
		this.eqType = eqType;
	}

	/**
	 * @param operType the operation: "set", "add" or "delete"
	 * @return for example "Unable to set Mac of no.dravivio.im.axxsw.LanPort: Attribute 3 is
	 *         read-only (20012)"
	 */
	public String decodeException(AxxRpcMapper mapper, MOID moid, AxxRpcException ex, String operType) {
		StringBuilder msg = new StringBuilder("Unable to ").append(operType).append(" ");
		// With no attribute id in the error, or one the mapper cannot resolve, the message just
		// names the class, as in "Unable to delete no.dravivio.im.axxsw.LanPort: ...".
		String attribute = ex.getI() == null ? null : mapper.resolveAttributeId(moid.getClassname(), ex.getI());
		if (attribute != null) {
			msg.append(attribute).append(" of ");
		}
		msg.append(moid.getClassname()).append(": ").append(ex.getMessage());
		return msg.toString();
	}
}
