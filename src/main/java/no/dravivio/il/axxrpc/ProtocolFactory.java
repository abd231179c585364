/*
 * The version must equal "1.2" or "1.3" exactly, case included, and each call makes a new protocol
 * object.
 */
package no.dravivio.il.axxrpc;

import no.dravivio.il.axxrpc.protocol_1_2.AxxRpcProtocol_1_2;
import no.dravivio.il.axxrpc.protocol_1_3.AxxRpcProtocol_1_3;

/**
 * Gives the protocol for the version an NE reports.
 */
public class ProtocolFactory {

	public static AxxRpcProtocol getProtocol(String version) throws Exception {
		if ("1.2".equals(version)) {
			return new AxxRpcProtocol_1_2();
		}
		else if ("1.3".equals(version)) {
			return new AxxRpcProtocol_1_3();
		}
		// Null or any other version, such as "1.4", fails here with a checked Exception.
		throw new Exception("Unknown protocol version '" + version + "'");
	}
}
