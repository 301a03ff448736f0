package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item key that names the record it is stored under in the sync map store.
 */
public class RecordKey extends ItemKey {
    public int recordId;

    public RecordKey() {
    }

    /**
     * The record id follows the superclass fields; deserialize reads them in the same order.
     */
    public void serialize(DataOutputStream out) throws IOException {
        super.serialize(out);
        out.writeInt(recordId);
    }

    public void deserialize(DataInputStream in) throws IOException {
        super.deserialize(in);
        recordId = in.readInt();
    }
}
