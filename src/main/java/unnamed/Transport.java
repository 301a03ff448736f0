package unnamed;

/**
 * The chunk channel of one service: body and attachment chunks down, upload chunks up. The bound
 * transfer gets the failure callbacks.
 */
public interface Transport {
    /**
     * The bound transfer receives the failure callbacks until unbind.
     */
    void bind(ChunkTransfer transfer);

    void register(ChunkTransfer transfer);

    void activate(ChunkTransfer transfer);

    void unbind(ChunkTransfer transfer);

    Result fetchChunk(ConnectorSettings settings, int offset, int length);

    /**
     * last marks the final upload chunk of totalSize bytes.
     */
    Result sendChunk(ConnectorSettings settings, int offset, byte[] data, int totalSize, boolean last);

    Result openSession(ConnectorSettings settings);

    Result closeSession(ConnectorSettings settings);
}
