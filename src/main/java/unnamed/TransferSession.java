package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The key of a mail item: its header id in the store, the folder it is in and its index there.
 */
public final class TransferSession extends ItemKey {
    public int folderId;
    public int index;

    public TransferSession() {
    }

    public TransferSession(int nativeId, int folderId, int index, short service) {
        super(service, nativeId);
        this.folderId = folderId;
        this.index = index;
    }

    public void serialize(DataOutputStream out) throws IOException {
        super.serialize(out);
        out.writeInt(folderId);
        out.writeInt(index);
    }

    public void deserialize(DataInputStream in) throws IOException {
        super.deserialize(in);
        folderId = in.readInt();
        index = in.readInt();
    }
}
