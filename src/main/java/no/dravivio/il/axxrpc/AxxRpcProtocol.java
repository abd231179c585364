package no.dravivio.il.axxrpc;

import no.dravivio.il.axxrpc.batch.XmlBatch;

/**
 * One version of the AxxRPC protocol: makes the request that carries a batch to the NE.
 */
public interface AxxRpcProtocol {

	/**
	 * The request still needs buildRequest with a session id before it can be sent.
	 */
	public AxxRpcRequest createRequest(XmlBatch batch);
}
