package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The key of a mail item: its header id in the store, the folder it is in and the session number
 * its store gave it (the count of stored mails when it was saved; -1 for a lookup key).
 */
public final class TransferSession extends ItemKey {
    public int folderId;
    public int sessionId;

    /**
     * Empty key for deserialize to fill.
     */
    public TransferSession() {
    }

    public TransferSession(int nativeId, int folderId, int sessionId, short service) {
        super(service, nativeId);
        this.folderId = folderId;
        this.sessionId = sessionId;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // Fields follow the base key in this order; deserialize must read them in the same order.
        super.serialize(out);
        out.writeInt(folderId);
        out.writeInt(sessionId);
    }

    public void deserialize(DataInputStream in) throws IOException {
        super.deserialize(in);
        folderId = in.readInt();
        sessionId = in.readInt();
    }
}
