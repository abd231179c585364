package no.dravivio.il.axxrpc.protocol_1_3;

import no.dravivio.il.axxrpc.AxxRpcProtocol;
import no.dravivio.il.axxrpc.AxxRpcRequest;
import no.dravivio.il.axxrpc.batch.XmlBatch;

/**
 * Protocol 1.3 entry point; each call returns a fresh XmlRequest bound to the given batch, so
 * requests never share parser state.
 */
public class AxxRpcProtocol_1_3
    implements AxxRpcProtocol
{

    /**
     * Creates an AxxRpcRequest with the batch.
     *
     * @return an implementation of AxxRpcRequest
     */
    public AxxRpcRequest createRequest( XmlBatch batch )
    {
        return new XmlRequest( batch );
    }

}
