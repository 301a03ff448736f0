package unnamed;

public final class ItemOperationHandler extends RequestHandlerBase implements Transport, RequestSender {
    private RequestTarget delegate = null;

    public ItemOperationHandler( short service, PacketListener listener, byte optionFlags, RequestTarget delegate ) {
        super( service, listener, optionFlags );
        this.delegate = delegate;
    }

    /**
     * Each send and receive operation forwards to the base class with the delegate given at
     * construction.
     */
    public final Result fetchChunk( ConnectorSettings opaque, int id, int to ) {
        return super.dispatchTo( opaque, this.delegate, id, to );
    }

    public final Result openSession( ConnectorSettings opaque ) {
        return super.dispatch( opaque, this.delegate );
    }

    public final Result sendChunk( ConnectorSettings opaque, int id, byte[] packet, int offset, boolean forceDirectSend ) {
        return super.dispatchPayload( opaque, this.delegate, id, packet, offset, forceDirectSend );
    }

    public final Result closeSession( ConnectorSettings opaque ) {
        return super.receiveFrom( opaque, this.delegate );
    }
}
