package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Makes the transports to the relay. The application's instance (no-arg) owns the socket
 * connection: it connects to the host and port of the settings and runs the packet reader
 * thread. An account's instance (its push channel, service 254) makes the per-service chunk
 * transports and turns a push from the relay into a mail check.
 */
public final class TransportFactory {
    /**
     * Thirty seconds between unforced connect attempts after a failure.
     */
    private static final long RETRY_PAUSE = 30000L;

    private SocketClient client;
    private ConnectionManager manager;
    private boolean connected;
    private boolean written;
    private long lastFailure;

    private final byte account;
    private RequestTarget address;

    public TransportFactory() {
        // The application's instance has no account of its own.
        account = 0;
    }

    public TransportFactory(ConnectionManager manager, byte account, RequestTarget address) {
        this.manager = manager;
        this.account = account;
        this.address = address;
    }

    public void setClient(SocketClient client) {
        this.client = client;
    }

    void setListener(ConnectionManager manager) {
        this.manager = manager;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Opens the socket unless it is open. Without force (a step the user asked for forces it), a
     * connect that failed less than half a minute ago is not tried again, and none in quiet time.
     */
    public boolean connect(boolean force) throws IOException {
        synchronized (this) {
            if (connected) {
                return true;
            }
            long now = System.currentTimeMillis();
            // A forced connect ignores both the pause and quiet time.
            if (!force && (now - lastFailure < RETRY_PAUSE || QuietState.isQuiet())) {
                return false;
            }
            ConnectorSettings props = AccountManager.getProperties();
            String host = props == null ? null : props.getString(8, null);
            String port = props == null ? null : props.getString(9, null);
            // Host and port come from the settings, each falling back to Config when empty.
            if (Validator.isEmpty(host)) {
                host = Config.defaultHost;
            }
            if (Validator.isEmpty(port)) {
                port = Config.defaultPort;
            }
            if (Validator.isEmpty(host) || Validator.isEmpty(port) || !client.open(host + ":" + port)) {
                // Recording the failure starts the pause for unforced connects.
                lastFailure = now;
                throw new IOException("relay " + host + ":" + port + " not reachable");
            }
            // Set before the reader starts, so a read that fails at once still finds the socket
            // connected and closes it.
            connected = true;
            final PacketReader reader = new PacketReader();
            // The reader keeps this socket's stream, so its closing call can tell whether the
            // socket was replaced meanwhile.
            final DataInputStream input = client.input;
            reader.setListener(manager);
            new Thread() {
                public void run() {
                    try {
                        reader.readFrom(input);
                    } catch (IOException e) {
                        Logger.info("[TF] connection closed: " + e.getMessage());
                    }
                    // Runs on every end of reading, clean or failed.
                    disconnect(input, false);
                }
            }.start();
        }
        // Called outside the lock, so the manager's handler does not run holding this object's
        // monitor.
        manager.onConnected();
        return true;
    }

    void disconnect() {
        disconnect(null, false);
    }

    /**
     * Closes the socket. The reader of a socket that was already replaced (from: its stream) leaves the new one
     * open. A drop on purpose (the quiet-time tick) leaves a connection written to since the tick before, and is no
     * lost connection to the accounts.
     */
    void disconnect(DataInputStream from, boolean onPurpose) {
        synchronized (this) {
            // Also does nothing when already closed, so repeated calls close the socket once.
            if (!connected || from != null && from != client.input) {
                return;
            }
            // Clearing written means a socket left idle until the next tick is closed then.
            if (onPurpose && written) {
                written = false;
                return;
            }
            connected = false;
            try {
                client.socket.close();
            } catch (IOException e) {
                Logger.debug("[TF] close failed", e);
            }
        }
        // Outside the lock, like onConnected.
        manager.onDisconnected(onPurpose);
    }

    synchronized DataOutputStream getOutput() {
        // Any request for the stream counts as use, even while closed; the stream is null then.
        written = true;
        return connected ? client.output : null;
    }

    public Transport getTransport(short service, byte account, RequestTarget address) {
        // A null address falls back to this factory's address.
        return new ItemOperationHandler(service, manager, account, address != null ? address : this.address);
    }

    public void setAddress(RequestTarget address) {
        this.address = address;
    }

    /** The relay tells this account that new data waits: check for it. */
    void onPush(PacketHeader header) {
        Account acct = AccountManager.getAccountList().findAccount(account);
        Logger.notice("[TF] push " + header + " for " + acct);
        // A push for an account no longer in the list is only logged.
        if (acct != null) {
            TaskScheduler.submitCheckForUpdates(acct, null);
        }
    }
}
