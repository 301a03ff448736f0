/*
 * Adapts the Transport and RequestSender calls to RequestHandlerBase, passing the stored delegate
 * each time: fetchChunk goes to dispatchTo, openSession to sendCancel, sendChunk to
 * dispatchPayload and closeSession to sendClose.
 */
package unnamed;

public final class ItemOperationHandler extends RequestHandlerBase implements Transport, RequestSender {
    /**
     * Set once by the constructor and passed unchanged to every forwarded call.
     */
    private RequestTarget delegate = null;

    public ItemOperationHandler( short service, PacketListener listener, byte account, RequestTarget delegate ) {
        super( service, listener, account );
        this.delegate = delegate;
    }

    public final Result fetchChunk( ConnectorSettings opaque, int offset, int length ) {
        return super.dispatchTo( opaque, this.delegate, offset, length );
    }

    public final Result openSession( ConnectorSettings opaque ) {
        return super.sendCancel( opaque, this.delegate );
    }

    public final Result sendChunk( ConnectorSettings opaque, int offset, byte[] data, int totalSize, boolean last ) {
        return super.dispatchPayload( opaque, this.delegate, offset, data, totalSize, last );
    }

    public final Result closeSession( ConnectorSettings opaque ) {
        return super.sendClose( opaque, this.delegate );
    }
}
