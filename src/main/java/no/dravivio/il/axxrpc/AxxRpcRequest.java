package no.dravivio.il.axxrpc;

import java.io.InputStream;

import no.dravivio.il.axxrpc.batch.XmlBatch;

/**
 * A request over one batch: built with a session id, sent as text, and its response decoded into
 * the batch's operations.
 */
public interface AxxRpcRequest {

	public void buildRequest(String sessionid);

	public String getRequest();

	/**
	 * The session id carried by this response is kept for getReceivedSessionId.
	 */
	public XmlBatch decodeResponse(InputStream stream);

	/**
	 * The session id of the last decoded response, or null when it had none.
	 */
	public String getReceivedSessionId();
}
