/*
 * Supplies protocol 1.2 requests by wrapping each batch in an XmlRequest, which builds the request
 * XML and decodes the reply.
 */
package no.dravivio.il.axxrpc.protocol_1_2;

import no.dravivio.il.axxrpc.AxxRpcProtocol;
import no.dravivio.il.axxrpc.AxxRpcRequest;
import no.dravivio.il.axxrpc.batch.XmlBatch;

/**
 * Defines the 1.2 AxxRPC protocol.
 */
public class AxxRpcProtocol_1_2 implements AxxRpcProtocol {

	public AxxRpcProtocol_1_2() {
		super();
	}
	
	public AxxRpcRequest createRequest(XmlBatch batch) {
		return new XmlRequest(batch);
	}
}
