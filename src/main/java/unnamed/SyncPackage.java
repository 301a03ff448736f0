package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A sync message and its codec. Types: 2 changes, 3 sync request, 5 per-item results, 7 reply to
 * a pending-change request, 8 folder sync request, 11 purge. Kinds: 1 request, 2 tracked changes
 * (answered by a type-5 package), 3 answer to the package of the token, 4 answer without token.
 * Body: short type, short flags, int store version, int count, then each item as a StreamCodec
 * property bag. Items of a type-5 package are its responses.
 */
public final class SyncPackage {
    /** A package holds at most this many items; more changes wait for the next one. */
    static final int MAX_ITEMS = 25;
    /** Received items handed to the handler per transferChunk call. */
    private static final int CHUNK_ITEMS = 5;

    private final SyncHandler handler;
    private short type;
    private final int kind;
    private int storeVersion;
    private short flags;
    private Object token;
    private ObjectSet items = new ObjectSet();
    private ObjectSet responses = new ObjectSet();
    /**
     * Index of the next received item transferChunk hands out. It only moves forward, so each item
     * is processed once.
     */
    private int cursor;

    public SyncPackage(SyncHandler handler, short type, int kind, int storeVersion) {
        this.handler = handler;
        this.type = type;
        this.kind = kind;
        this.storeVersion = storeVersion;
    }

    public short getType() {
        return type;
    }

    public int getKind() {
        return kind;
    }

    public void setToken(Object token) {
        this.token = token;
    }

    public Object getToken() {
        return token;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    /** Flag 1: the package is settled by an item-result package, not by the packet ack. */
    public boolean isAcknowledged() {
        return (flags & 1) != 0;
    }

    public void addItem(ItemChange item) {
        items.add(item);
    }

    public ObjectSet getItems() {
        return items;
    }

    public ObjectSet getResponses() {
        return responses;
    }

    public boolean isFull() {
        return items.size() >= MAX_ITEMS;
    }

    /**
     * A change package takes the pending changes of the handler's log that it does not hold yet;
     * sent[0] tells whether the package has anything to send.
     */
    public Result prepare(boolean[] sent) {
        // Only a tracked-change package (type 2, kind 2) with a handler pulls changes from the
        // log.
        if (type == 2 && kind == 2 && handler != null) {
            TransactionLog log = handler.getChangeLog();
            int[] index = new int[1];
            ItemChange change;
            // index[0] is moved past each returned change, so the next call looks further into the
            // log. The loop ends at MAX_ITEMS or when the log returns null.
            while (!isFull() && (change = log.nextChange((short) 0, 1, index)) != null) {
                // A change already held from an earlier prepare is not added twice.
                if (!items.contains(change)) {
                    items.add(change);
                }
                index[0]++;
            }
        }
        // Sync requests (3) and folder sync requests (8) go out even with no items. Other types go
        // out only with at least one item.
        sent[0] = items.size() > 0 || type == 3 || type == 8;
        return Result.OK;
    }

    /** Hands the package to its gateway: its changes are now in delivery (state 2) in the log. */
    public void sendTo(DataGateway gateway) {
        Logger.notice("[SP] type " + type + " with " + items.size() + " items to "
                + ConnectionManager.describeService(gateway.getContentId()));
        // Only change packages move their items to state 2. Other types leave the log as it is.
        if (type == 2 && handler != null) {
            for (int i = 0; i < items.size(); i++) {
                handler.getChangeLog().updateChangeState((short) 0, (ItemChange) items.get(i), 2, 0);
            }
        }
    }

    public int getSize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The size is measured by encoding the whole package, so each call costs a full write.
        writeTo(bytes);
        return bytes.size();
    }

    public void writeTo(OutputStream out) {
        try {
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeShort(type);
            dos.writeShort(flags);
            dos.writeInt(storeVersion);
            dos.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                // Each item is copied into a plain ConnectorSettings, so StreamCodec is handed the
                // base type rather than the ItemChange subclass.
                StreamCodec.writeObject(dos, new ConnectorSettings((ConnectorSettings) items.get(i)));
            }
            dos.flush();
        } catch (IOException e) {
            // The error is only logged. The caller gets no signal, and out may hold part of a
            // package.
            Logger.debug("[SP] write failed", e);
        }
    }

    public Result read(InputStream in) {
        try {
            DataInputStream dis = new DataInputStream(in);
            // Type, flags and version are replaced from the stream. Items and responses are added
            // to whatever the package already holds.
            type = dis.readShort();
            flags = dis.readShort();
            storeVersion = dis.readInt();
            // The count is not checked. A negative count reads no items.
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                Object bag = StreamCodec.readObject(dis);
                if (!(bag instanceof ConnectorSettings)) {
                    // Items read before the bad one stay in the package.
                    return Result.INVALID;
                }
                // Type-5 entries go only to responses, never to items, so transferChunk returns
                // false on such a package.
                if (type == 5) {
                    SyncItemSetting response = new SyncItemSetting((ConnectorSettings) bag);
                    if (response.isValid(null)) {
                        responses.add(response);
                    } else {
                        // Invalid entries are dropped and logged, and the read still returns OK.
                        Logger.info("[SP] dropping invalid response " + bag);
                    }
                } else {
                    ItemChange item = new ItemChange((ConnectorSettings) bag);
                    if (item.isValid(null)) {
                        items.add(item);
                    } else {
                        Logger.info("[SP] dropping invalid item " + bag);
                    }
                }
            }
            return Result.OK;
        } catch (IOException e) {
            Logger.debug("[SP] read failed", e);
            return Result.IO_ERROR;
        }
    }

    /**
     * Passes the next received items to the handler and collects one result per item, which
     * names the item the way the sender matches it (id, parent, rc, rlc). Returns false when no
     * item was left; result[0] keeps the last error.
     */
    public boolean transferChunk(SyncHandler target, Result[] result, ObjectSet[] out) {
        // An empty package returns false on its first call.
        if (cursor >= items.size()) {
            return false;
        }
        // The set is created once and then reused, so results of consecutive chunks pile up in the
        // same set.
        if (out[0] == null) {
            out[0] = new ObjectSet();
        }
        // At most five items per call. For example, 12 items take three calls (5, 5, 2), and a
        // fourth call returns false.
        for (int n = 0; n < CHUNK_ITEMS && cursor < items.size(); n++, cursor++) {
            ItemChange item = (ItemChange) items.get(cursor);
            SyncItemSetting response = target.processReceivedItem(token, item);
            // These fields are overwritten from the received item whatever the handler set. The
            // kind is kept if the handler already put one.
            response.setItemId(item.getItemId());
            response.put(ItemChange.PARENT_ID, new Integer(item.getParentId()));
            response.setRevision(item.getRevision());
            response.setLcc(item.getRemoteLcc());
            if (!response.containsKey(ItemChange.KIND)) {
                response.setKind(item.getItemKind());
            }
            // Set only on an error and never reset. A later success does not clear it, and a later
            // error replaces it.
            if (Result.isError(response.getSyncResult())) {
                result[0] = response.getSyncResult();
            }
            out[0].add(response);
        }
        return true;
    }
}
