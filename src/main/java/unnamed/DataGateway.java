/*
 * Bridges one account's sync content to the ConnectionManager. Outgoing bodies are sent either
 * untracked or tracked, in which case a per-token listener and the pending vector are kept until a
 * send callback settles the token. Change sending is counted: endTransaction increments requests
 * and queues a send task, and onChangesSent or discard later zero the counter. Incoming packages
 * reach onPackage and go to the SyncHandler set by setHandler; until one is set, they are dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sync channel of one account and content service: it holds the sync map and the stores of
 * the SyncHandler, sends its packages through the ConnectionManager (tracking the ones not yet
 * acknowledged in {@link #pending}) and hands the packages the relay sends for this content to
 * the handler.
 */
public final class DataGateway implements SendListener {
    private final ConnectionManager manager;
    private RequestTarget address;
    private final byte sender;
    private final short content;
    private final SendListener listener;
    private final AbstractSyncMapStore store;
    private final AbstractSyncMapStore requestStore;
    private final SyncMap syncMap;
    private final Hashtable listeners = new Hashtable();
    private SyncHandler handler;
    /**
     * Number of endTransaction calls since the last onChangesSent or discard; it is guarded by
     * this object's lock.
     */
    private int requests;

    /** Tokens of the packages sent and not yet acknowledged. */
    public final Vector pending = new Vector();

    public DataGateway(ConnectionManager manager, RequestTarget address, byte sender, short content,
            SendListener listener, AbstractSyncMapStore store, AbstractSyncMapStore requestStore, short mode) {
        this.manager = manager;
        this.address = address;
        this.sender = sender;
        this.content = content;
        this.listener = listener;
        this.store = store;
        this.requestStore = requestStore;
        this.syncMap = new SyncMap(mode, this, true, true);
        // The gateway registers itself with the manager under its sender, address and content, as
        // the listener for them.
        manager.register(sender, address, content, this);
    }

    void setHandler(SyncHandler handler) {
        this.handler = handler;
    }

    public SyncMap getSyncMap() {
        return syncMap;
    }

    public AbstractSyncMapStore getStore() {
        return store;
    }

    public AbstractSyncMapStore getRequestStore() {
        return requestStore;
    }

    public short getContentId() {
        return content;
    }

    public RequestTarget getRequestTarget() {
        return address;
    }

    public void setAddress(RequestTarget address) {
        this.address = address;
    }

    public byte getSenderId() {
        return sender;
    }

    public SendListener getListener() {
        return listener;
    }

    public DataGateway getSendService() {
        return this;
    }

    // ------------------------------------------------------------------ sending

    public Result send(byte sender, RequestTarget target, short content, short type, byte[] body, Object token,
            boolean encrypt, byte priority) {
        // No listener is passed, so this send is never entered in pending and gets no callbacks
        // here.
        return manager.sendContent(sender, target, content, type, body, null, token, priority);
    }

    public Result sendWithListener(byte sender, RequestTarget target, short content, short type, byte[] body,
            SendListener l, Integer id, boolean encrypt, byte priority, boolean spooled) {
        return sendTracked(sender, target, content, type, body, l, id, priority);
    }

    public Result sendWithOptions(byte sender, RequestTarget target, short content, short type, byte[] body,
            SendListener l, Integer id, boolean encrypt, boolean urgent, byte priority, boolean spooled) {
        // Urgent sends go one priority step higher, so priority 3 becomes 4.
        return sendTracked(sender, target, content, type, body, l, id, urgent ? (byte) (priority + 1) : priority);
    }

    public Result sendPackage(byte sender, RequestTarget target, short content, short type, SyncPackage pkg,
            Object token, boolean encrypt, byte priority, boolean spooled) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The package is handed this gateway before it is serialised, so the bytes are written
        // after that call.
        pkg.sendTo(this);
        pkg.writeTo(bytes);
        return send(sender, target, content, type, bytes.toByteArray(), token, encrypt, priority);
    }

    private Result sendTracked(byte sender, RequestTarget target, short content, short type, byte[] body,
            SendListener l, Integer id, byte priority) {
        // Without both a listener and an id there is nothing to settle later, so the send is
        // untracked.
        if (l == null || id == null) {
            return manager.sendContent(sender, target, content, type, body, null, id, priority);
        }
        // Listener and pending entry are recorded before sending, so a callback that arrives while
        // sendContent is still running finds them.
        listeners.put(id, l);
        pending.addElement(id);
        Result r = manager.sendContent(sender, target, content, type, body, this, id, priority);
        // An immediate error produces no callback, so the entries are rolled back here to keep
        // pending limited to packages actually in flight.
        if (Result.isError(r)) {
            listeners.remove(id);
            pending.removeElement(id);
        }
        return r;
    }

    public void onSendSucceeded(RequestTarget destination, Object token) {
        SendListener l = settle(token);
        if (l != null) {
            l.onSendSucceeded(destination, token);
        }
    }

    public void onSendFailed(RequestTarget destination, Object token, byte status) {
        SendListener l = settle(token);
        if (l != null) {
            l.onSendFailed(destination, token, status);
        }
    }

    public void onSendTimeout(RequestTarget destination, Object token) {
        SendListener l = settle(token);
        if (l != null) {
            l.onSendTimeout(destination, token);
        }
    }

    /**
     * Removes the token from both pending and the listener map; an unknown token yields null, and
     * the callback is ignored.
     */
    private SendListener settle(Object token) {
        pending.removeElement(token);
        return (SendListener) listeners.remove(token);
    }

    /**
     * A change was logged (force: a transaction ended): the pending changes are sent by a
     * SYNC_SEND_PENDING_CHANGES task, queued once until it has run.
     */
    public void endTransaction(boolean force) {
        Account account = AccountManager.getAccountList().findAccount(sender);
        if (account == null) {
            return;
        }
        synchronized (this) {
            requests++;
        }
        // The third argument is whether the manager is currently disconnected.
        TaskScheduler.submitSendChanges(account, this, !manager.isConnected());
    }

    /** The change package went out; changes beyond one package's worth get another round. */
    public void onChangesSent(int accountId) {
        int served;
        synchronized (this) {
            // Reads and resets the counter under one lock, so requests that arrive after this
            // point count toward the next round.
            served = requests;
            requests = 0;
        }
        Logger.notice("[DG] " + ConnectionManager.describeService(content) + " of account " + accountId
                + " sent changes for " + served + " requests");
        // If the change log still holds a change with state 0, another send is queued right away.
        if (handler != null && handler.getChangeLog().hasChangeWithState((short) 0, 1)) {
            endTransaction(false);
        }
    }

    /** Nothing was sent: the queued requests are dropped. */
    public void discard() {
        synchronized (this) {
            Logger.notice("[DG] nothing to send for " + requests + " requests");
            requests = 0;
        }
    }

    /** A package failed and its changes are pending again: they go out once the account is back. */
    public void reportFailure(Result result) {
        Logger.info("[DG] delivery failed (" + result + "), resending later");
        Account account = AccountManager.getAccountList().findAccount(sender);
        if (account != null) {
            // The resend is queued with the same flag as a send requested while disconnected.
            TaskScheduler.submitSendChanges(account, this, true);
        }
    }

    // ------------------------------------------------------------------ receiving

    /**
     * A package from the relay: item results (5) settle the sent package they answer, a purge
     * request (11) is answered, anything else carries changes for the store.
     */
    void onPackage(PacketHeader header, byte[] body) {
        if (handler == null) {
            Logger.info("[DG] no handler yet for " + ConnectionManager.describeService(content));
            return;
        }
        // The header's token is boxed as an Integer, the same form sendTracked uses for tracked
        // ids.
        Integer token = new Integer(header.getToken());
        switch (header.getMethod()) {
            case 5:
            case 11: {
                // Acknowledgement and purge packages are parsed against the sync map's current
                // store version, and the token is attached before reading.
                SyncPackage pkg = new SyncPackage(handler, header.getMethod(), 0, syncMap.getStoreVersion());
                pkg.setToken(token);
                // An unreadable package is only logged, and the handler is not called.
                if (Result.isError(pkg.read(new ByteArrayInputStream(body)))) {
                    Logger.info("[DG] unreadable package " + header);
                } else if (header.getMethod() == 5) {
                    handler.handleAcknowledgement(token, pkg);
                } else {
                    handler.handlePurgeRequest(token, pkg);
                }
                break;
            }
            default:
                // Every other method is passed to the handler as a raw stream with mode 2.
                handler.receiveStream(token, new ByteArrayInputStream(body), 2);
                break;
        }
    }
}
