package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Key of an item kept outside the sync map: a calendar record id (Integer, store 257) or a phone
 * contact UID (String, store 258), with the folder it was filed under.
 */
public final class ContactKey extends ItemKey {
    Object id;
    int folderId;

    public ContactKey() {
    }

    ContactKey(Object id, int folderId, short storeId) {
        // Only an Integer id is passed to the base as a number; a String UID gives -1.
        super(storeId, id instanceof Integer ? ((Integer) id).intValue() : -1);
        this.id = id;
        this.folderId = folderId;
    }

    public final void serialize(DataOutputStream out) throws IOException {
        super.serialize(out);
        out.writeInt(folderId);
        // The flag says which type follows, and deserialize reads the fields in this same order.
        out.writeBoolean(id instanceof Integer);
        if (id instanceof Integer)
            out.writeInt(((Integer) id).intValue());
        else
            out.writeUTF(String.valueOf(id));
    }

    public final void deserialize(DataInputStream in) throws IOException {
        super.deserialize(in);
        folderId = in.readInt();
        // A true flag reads an int record id, otherwise a UTF UID.
        id = in.readBoolean() ? (Object) new Integer(in.readInt()) : in.readUTF();
    }

    public final String toString() {
        return "ContactKey[" + storeId + ", " + id + ", " + folderId + "]";
    }
}
