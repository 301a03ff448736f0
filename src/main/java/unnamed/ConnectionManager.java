/*
 * Moves typed requests and answers over one relay connection. Each send overload fills a
 * ConnectorSettings bag and may record the token in pendingAcks and in awaiting. writePacket then
 * encrypts the body when the account has a key, writes it under the stream's lock and starts the
 * timeout sweep. onBody sends ACK packets to onAck and REPLY packets to onReply, where keys and
 * session ids are stored and results go to TaskScheduler. Every other packet goes to the handler
 * registered for its account and service. onTaskFinished then applies finished login,
 * connector-list and logout tasks. A disconnect fails every waiting token.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Frames every outbound packet (magic, PacketHeader, body) on the relay connection, keeps the
 * requests that wait for an ack or an answer, and routes what the relay sends: acks to the send
 * listeners, answers to the waiting task or transport, and content packages to the registered
 * gateway. Request bodies are StreamCodec values, encrypted with the account's session key once
 * the login answer has handed one out.
 */
public final class ConnectionManager implements PacketListener, ChangeListener {
    /** Header flags. */
    public static final byte ACK_WANTED = 1, ACK = 2, REPLY = 4, ENCRYPTED = 8;
    /** Service of the requests that are not addressed to a content service. */
    public static final short SESSION = 0;
    /** Query method of a task request with no task behind it. */
    public static final short NO_TASK = 0;
    /** Service of the relay's requests for the client log (LogRelay): method 1 the object, 2 a chunk, else done. */
    public static final short LOG = 253;
    /** Key of the LogRelay result code in a log answer. */
    public static final int K_RESULT = 1056908;
    /** Keys of request and answer bags. */
    public static final int K_EMAIL = 12, K_PASSWORD = 15, K_USER_ID = 16, K_ENDPOINT_ID = 17,
            K_SECONDARY_PASSWORD = 20, K_NAME = 22, K_URL = 24, K_PUSH_CAPS = 30, K_ACCOUNT = 54,
            K_SERVICE_TYPE = 10, K_CONNECTORS = 46, K_USERNAME = 1052679, K_TEXT = 1056897, K_SIGNATURE = 1056898,
            K_CONNECTION_ID = 1056899, K_LAST_SYNC_ID = 1056900, K_UPDATE_COUNT = 1056901, K_DIRTY = 1056902,
            K_DEVICE_ID = 1056903, K_KEY = 1056904, K_SESSION = 1056905, K_QUERY = 1056906, K_EXTRA = 1056907;
    /** Login and settings answers: the account's services on the relay, a list of ServiceEntry. */
    public static final int K_SERVICES = 1056908;
    /** Login answers: settings the relay sets for the account, a Vector of DateRequest. */
    public static final int K_SETTINGS = 1056909;
    /**
     * A watched token that gets no ack within this time is reported through onSendTimeout. The
     * sweep runs every 5 s, so a timeout can arrive up to 5 s late.
     */
    private static final long ACK_TIMEOUT = 60000L;

    private final TransportFactory factory;
    /**
     * Handlers are keyed by handlerKey. For example, account 1 and service 256 give "1:256". A
     * later register for the same pair replaces the earlier handler.
     */
    private final Hashtable handlers = new Hashtable();
    /** token → {SendListener, RequestTarget, Long deadline} */
    private final Hashtable pendingAcks = new Hashtable();
    /** token → the transport waiting for the answer, or the account byte of a task request */
    private final Hashtable awaiting = new Hashtable();
    /**
     * Holds the cipher key of each account, keyed by a Byte of its id. It is filled from a K_KEY
     * in a reply and cleared on disconnect and on a finished logout. Without a key, writePacket
     * sends the body plain even when encryption is asked for.
     */
    private final Hashtable keys = new Hashtable();
    /**
     * Holds the session id of each account, which goes into every header. It stays 0 until a reply
     * carries K_SESSION.
     */
    private final Hashtable sessions = new Hashtable();
    /**
     * Generated tokens count down: -1 first, then -2, and so on.
     */
    private int nextPacketId = -1;
    private Timer timer;

    public ConnectionManager(TransportFactory factory) {
        this.factory = factory;
        // Registering as the factory's listener is what makes inbound packets reach onHeader and
        // onBody.
        factory.setListener(this);
    }

    /**
     * Turns a service number into a log label. Numbers not listed here print as SERVICE(n).
     */
    public static String describeService(short service) {
        switch (service) {
            case 7: return "RESOURCE(7)";
            case LOG: return "LOG(253)";
            case 254: return "PUSH(254)";
            case 255: return "SETTINGS(255)";
            case 256: return "MAIL(256)";
            case 257: return "CALENDAR(257)";
            case 258: return "CONTACTS(258)";
            case 261: return "DIRECTORY(261)";
            default: return "SERVICE(" + service + ")";
        }
    }

    /**
     * The address is only logged; the handler is stored under the account and service alone.
     */
    public void register(byte account, RequestTarget address, short service, Object handler) {
        Logger.notice("[CM] register " + describeService(service) + " for account " + account + " at " + address);
        handlers.put(handlerKey(account, service), handler);
    }

    /**
     * The resource registers itself as the handler, with its own id logged as the address.
     */
    public void request(byte account, short service, ResourceRequest resource) {
        register(account, resource.id, service, resource);
    }

    private static String handlerKey(byte account, short service) {
        return account + ":" + service;
    }

    public boolean isConnected() {
        return factory.isConnected();
    }

    // ------------------------------------------------------------------ requests by token

    /** LOGIN with the settings of a new account, or GET_AVAILABLE_CONNECTORS with no bag. */
    public Result send(byte account, Object token, RequestTarget target, ConnectorSettings bag) {
        // A null bag becomes an empty one, so sendRequest can always add the address to it.
        return sendRequest(account, token, target, bag == null ? new ConnectorSettings() : new ConnectorSettings(bag));
    }

    /** REGISTER_ENDPOINT, RENEW_ENCRYPTION_KEYS. */
    public Result send(byte account, Object token, RequestTarget target) {
        return sendRequest(account, token, target, new ConnectorSettings());
    }

    /** LOOKUP_SERVICE. */
    public Result send(byte account, Object token, short serviceType, String name) {
        ConnectorSettings bag = new ConnectorSettings();
        bag.put(K_SERVICE_TYPE, new Short(serviceType));
        bag.put(K_NAME, name);
        return sendRequest(account, token, null, bag);
    }

    /** ADD_ISP_SERVER. */
    public Result send(byte account, Object token, ConnectorSettings bag) {
        return sendRequest(account, token, null, new ConnectorSettings(bag));
    }

    /** SEND_MARKETING_MAIL, VALIDATE_MSISDN. */
    public Result send(byte account, Object token, String text) {
        ConnectorSettings bag = new ConnectorSettings();
        bag.put(K_TEXT, text);
        return sendRequest(account, token, null, bag);
    }

    /** VALIDATE_URL. */
    public Result request(byte account, Object token, String url) {
        ConnectorSettings bag = new ConnectorSettings();
        bag.put(K_URL, url);
        return sendRequest(account, token, null, bag);
    }

    /** SEND_UPDATE_PROFILE. */
    public Result send(byte account, SendListener listener, Object token, RequestTarget target, String deviceId) {
        ConnectorSettings bag = new ConnectorSettings();
        bag.put(K_DEVICE_ID, deviceId);
        // Watching before sending keeps the caller's listener in place. sendRequest sees the
        // existing entry and does not replace it with the scheduler.
        watch(token, listener, target);
        return sendRequest(account, token, target, bag);
    }

    /** LOGOUT. */
    public Result send(byte account, SendListener listener, Object token, RequestTarget target) {
        watch(token, listener, target);
        return sendRequest(account, token, target, new ConnectorSettings());
    }

    /** LOGIN of an existing account. */
    public Result send(byte account, Object token, RequestTarget target, String signature, short connectionId,
            String email, String username, String password, int lastSyncId, String secondaryPassword,
            Object query, Object extra, int updateCount, boolean dirty) {
        ConnectorSettings bag = new ConnectorSettings();
        bag.put(K_ACCOUNT, new Integer(account));
        bag.put(K_SIGNATURE, signature);
        bag.put(K_CONNECTION_ID, new Short(connectionId));
        bag.put(K_EMAIL, email);
        bag.put(K_USERNAME, username);
        bag.put(K_PASSWORD, password);
        bag.put(K_LAST_SYNC_ID, new Integer(lastSyncId));
        bag.put(K_SECONDARY_PASSWORD, secondaryPassword);
        bag.put(K_QUERY, query);
        bag.put(K_EXTRA, extra);
        bag.put(K_UPDATE_COUNT, new Integer(updateCount));
        bag.put(K_DIRTY, dirty ? BoolValues.TRUE : BoolValues.FALSE);
        return sendRequest(account, token, target, bag);
    }

    /** PING_ENDPOINT: an empty request the relay acks; no answer is awaited. */
    public Result send(byte account, RequestTarget target, SendListener listener, Object token, boolean ack,
            boolean encrypt, boolean urgent) {
        ConnectorSettings bag = new ConnectorSettings();
        if (target != null) {
            putAddress(bag, target);
        }
        watch(token, listener, target);
        // A packet is encrypted when asked or whenever the account already has a key. It wants an
        // ack only if ack is true, and its priority is 2 when urgent and 1 otherwise. Nothing is
        // put in awaiting for it.
        return writePacket((byte) (ack ? ACK_WANTED : 0), account, SESSION, methodOf(token), token, (byte) 0,
                (byte) (urgent ? 2 : 1), encode(bag), encrypt || keys.get(new Byte(account)) != null);
    }

    /** A query to a service (directory search, upgrade check, resources): answered by token. */
    public Result sendQuery(byte account, RequestTarget target, short service, short method, ConnectorSettings query,
            SendListener listener, Object token) {
        ConnectorSettings bag = new ConnectorSettings(query);
        if (target != null) {
            putAddress(bag, target);
        }
        watch(token, listener, target);
        // awaiting holds the account byte rather than a transport, so the answer takes the
        // TaskScheduler path in onReply.
        awaiting.put(token, new Byte(account));
        return writePacket(ACK_WANTED, account, service, method, token, (byte) 0, (byte) 1,
                encode(bag), true);
    }

    /** Acks a packet the relay sent: status 0 when it was taken, else the reason. */
    public Result send(byte account, Object key, boolean ok, byte reason) {
        // Acks are never encrypted and carry a one-byte body. The reason byte is sent only when ok
        // is false, and otherwise the status is 0.
        return writePacket(ACK, account, SESSION, NO_TASK, key, ok ? (byte) 0 : reason, (byte) 1, new byte[] { 1 },
                false);
    }

    /** Answers a request the relay sent. */
    public Result send(byte account, Object key, Object response) {
        return writePacket(REPLY, account, SESSION, NO_TASK, key, (byte) 0, (byte) 1, encode(response), true);
    }

    private Result sendRequest(byte account, Object token, RequestTarget target, ConnectorSettings bag) {
        if (target != null) {
            putAddress(bag, target);
        }
        // A listener that an overload already registered for this token is kept. Only when there
        // is none does the scheduler become the ack listener.
        if (pendingAcks.get(token) == null) {
            watch(token, TaskScheduler.getInstance(), target);
        }
        awaiting.put(token, new Byte(account));
        return writePacket(ACK_WANTED, account, SESSION, methodOf(token), token, (byte) 0, (byte) 1,
                encode(bag), true);
    }

    /** A request is sent as the type of the task whose token it carries. */
    private static short methodOf(Object token) {
        // With no scheduler, no token or no matching task, the request goes out as NO_TASK.
        TaskScheduler scheduler = TaskScheduler.getInstance();
        Task task = (token == null || scheduler == null) ? null : scheduler.findTask(token);
        return task == null ? NO_TASK : (short) task.getType();
    }

    private static void putAddress(ConnectorSettings bag, RequestTarget target) {
        bag.put(K_USER_ID, new Integer(target.getUserId()));
        bag.put(K_ENDPOINT_ID, new Integer(target.getEndpointId()));
        bag.put(K_PUSH_CAPS, new Byte(target.getPushCaps()));
    }

    private void watch(Object token, SendListener listener, RequestTarget target) {
        // With a null token or listener nothing is watched, so no ack, failure or timeout is ever
        // reported for that packet.
        if (token != null && listener != null) {
            pendingAcks.put(token, new Object[] { listener, target,
                    new Long(System.currentTimeMillis() + ACK_TIMEOUT) });
        }
    }

    // ------------------------------------------------------------------ content and transfers

    /** A sync package (or any content body) for a content service; acked when a listener is given. */
    Result sendContent(byte sender, RequestTarget target, short content, short type, byte[] body,
            SendListener listener, Object token, byte priority) {
        watch(token, listener, target);
        // Without a listener, no ack is requested and no deadline is kept.
        return writePacket(listener != null ? ACK_WANTED : 0, sender, content, type, token, (byte) 0, priority, body,
                true);
    }

    /** A transfer request whose answer goes back to the given transport. */
    Result sendTransfer(byte account, short service, short method, Object token, ConnectorSettings bag,
            RequestHandlerBase owner) {
        awaiting.put(token, owner);
        Result r = writePacket(ACK_WANTED, account, service, method, token, (byte) 0, (byte) 1,
                encode(bag), true);
        // A failed write removes the transport's entry, so it is not left waiting for an answer to
        // a packet that never went out.
        if (Result.isError(r)) {
            awaiting.remove(token);
        }
        return r;
    }

    synchronized Integer nextToken() {
        // The post-decrement hands out -1 first. The method is synchronized, so two threads never
        // get the same token.
        return new Integer(nextPacketId--);
    }

    private static byte[] encode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            StreamCodec.writeObject(new DataOutputStream(bytes), value);
        } catch (IOException e) {
            Logger.debug("[CM] encode failed", e);
        }
        return bytes.toByteArray();
    }

    private Result writePacket(byte flags, byte account, short service, short method, Object token, byte status,
            byte priority, byte[] body, boolean encrypt) {
        DataOutputStream out = factory.getOutput();
        // With no output stream, the token's ack and answer entries are dropped at once. Neither
        // the timeout sweep nor onDisconnected will report this packet later, and the caller gets
        // NO_CONNECTION.
        if (out == null) {
            Logger.info("[CM] not connected, dropping packet for " + describeService(service));
            pendingAcks.remove(token);
            awaiting.remove(token);
            return Result.NO_CONNECTION;
        }
        try {
            byte[] key = (byte[]) keys.get(new Byte(account));
            if (encrypt && key != null) {
                ByteArrayOutputStream cipherText = new ByteArrayOutputStream();
                EncryptingOutputStream es = new EncryptingOutputStream(key, cipherText);
                es.write(body);
                // The header carries the ciphertext length, so finish must run before cipherText
                // is read.
                es.finish();
                body = cipherText.toByteArray();
                flags |= ENCRYPTED;
            }
            int session = sessions.get(new Byte(account)) == null ? 0 : ((Integer) sessions.get(new Byte(account))).intValue();
            // An Integer token is used as the packet id directly. No token takes a fresh negative
            // id, and any other object uses its hashCode.
            int id = token instanceof Integer ? ((Integer) token).intValue()
                    : token == null ? nextToken().intValue() : token.hashCode();
            PacketHeader header = new PacketHeader(flags, account, service, method, id, session, status, priority,
                    body.length);
            // Locking the stream keeps the magic, header and body of one packet together when
            // several threads send at once.
            synchronized (out) {
                out.writeShort(PacketHeader.MAGIC);
                header.writeTo(out);
                out.write(body);
                out.flush();
            }
            if (Logger.isVerboseEnabled()) {
                Logger.debug("[CM] sent " + header);
            }
            // The sweep timer starts after the first successful write, not in the constructor.
            ensureTimer();
            return Result.OK;
        } catch (IOException e) {
            Logger.debug("[CM] write failed", e);
            // A write error closes the connection, and the caller gets CONNECTION_LOST.
            factory.disconnect();
            return Result.CONNECTION_LOST;
        }
    }

    // ------------------------------------------------------------------ inbound

    public void onPacketStart() {
    }

    public void onPing() {
        Logger.notice("[CM] ping");
    }

    public void onHeader(PacketHeader header) {
        if (Logger.isVerboseEnabled()) {
            Logger.debug("[CM] received " + header);
        }
    }

    public void onBody(PacketHeader header, DataInputStream body) {
        byte flags = header.getFlags();
        Integer token = new Integer(header.getToken());
        try {
            InputStream in = body;
            // The body is decrypted with the key stored for the header's account.
            if ((flags & ENCRYPTED) != 0 && body != null) {
                in = new DecryptInputStream((byte[]) keys.get(new Byte(header.getAccount())), body);
            }
            byte[] bytes = readAll(in);
            if ((flags & ACK) != 0) {
                onAck(token, header.getStatus());
            } else if ((flags & REPLY) != 0) {
                onReply(header, token, bytes);
            } else {
                Object handler = handlers.get(handlerKey(header.getAccount(), header.getService()));
                if ((flags & ACK_WANTED) != 0) {
                    // The relay is acked before the handler runs. The third argument tells whether
                    // anything is registered for the service.
                    TaskScheduler.onPacketAck(token, header, handler != null, (byte) 1);
                }
                if (handler instanceof DataGateway) {
                    ((DataGateway) handler).onPackage(header, bytes);
                } else if (handler instanceof TransportFactory) {
                    ((TransportFactory) handler).onPush(header);
                } else if (handler instanceof LogRelay) {
                    // A log request is decoded as a bag, answered by answerLog, and the answer is
                    // sent back through the scheduler.
                    TaskScheduler.onPacketResponse(answerLog((LogRelay) handler, header.getMethod(), (ConnectorSettings)
                            StreamCodec.readObject(new DataInputStream(new ByteArrayInputStream(bytes)))), header);
                } else {
                    Logger.info("[CM] nothing registered for " + describeService(header.getService())
                            + " of account " + header.getAccount());
                }
            }
        } catch (IOException e) {
            Logger.debug("[CM] bad packet " + header, e);
        } catch (RuntimeException e) {
            // a failing receiver must not end the reader thread and with it the connection
            Logger.debug("[CM] handling failed for " + header, e);
        }
    }

    private static ConnectorSettings answerLog(LogRelay relay, short method, ConnectorSettings request) {
        ConnectorSettings answer = new ConnectorSettings();
        // One-element arrays act as out-parameters for the relay's size, object, data and last
        // flag.
        int[] size = new int[1];
        Result r;
        if (method == 1) {
            Object[] out = new Object[1];
            r = relay.getObject(request, size, out);
            if (out[0] != null) {
                answer.put(RequestHandlerBase.K_DATA, out[0]);
            }
        } else if (method == 2) {
            byte[][] data = new byte[1][];
            boolean[] last = new boolean[1];
            // A missing offset or length is read as 0.
            r = relay.getObjectData(request, request.getInt(RequestHandlerBase.K_OFFSET, 0),
                    request.getInt(RequestHandlerBase.K_LENGTH, 0), data, size, last);
            if (data[0] != null) {
                answer.put(RequestHandlerBase.K_DATA, data[0]);
            }
            answer.put(RequestHandlerBase.K_LAST, last[0] ? BoolValues.TRUE : BoolValues.FALSE);
        } else {
            r = relay.getSuccess();
        }
        // The total and the result code are set for every method, with a total of 0 when the relay
        // reported no size.
        answer.put(RequestHandlerBase.K_TOTAL, new Integer(size[0]));
        answer.put(K_RESULT, new Integer(r.getCode()));
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[512];
            int n;
            // Reading stops when read returns 0 or -1, so the whole body is taken before it is
            // dispatched.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    private void onAck(Integer token, byte status) {
        // Removing the entry makes the ack one-shot; an unknown or repeated token is ignored.
        Object[] entry = (Object[]) pendingAcks.remove(token);
        if (entry == null) {
            return;
        }
        SendListener listener = (SendListener) entry[0];
        if (status == 0) {
            listener.onSendSucceeded((RequestTarget) entry[1], token);
        } else {
            // A refused packet also stops waiting for its answer, so only onSendFailed reports the
            // failure.
            awaiting.remove(token);
            listener.onSendFailed((RequestTarget) entry[1], token, status);
        }
    }

    private void onReply(PacketHeader header, Integer token, byte[] bytes) throws IOException {
        // Both entries are removed, so a reply also settles any pending ack without calling the
        // send listener.
        Object owner = awaiting.remove(token);
        pendingAcks.remove(token);
        // An empty body decodes to a null value.
        Object value = bytes.length == 0 ? null : StreamCodec.readObject(new DataInputStream(new ByteArrayInputStream(bytes)));
        // A transport owner gets the raw status and the bag. Key storage and the task callback are
        // skipped for it.
        if (owner instanceof RequestHandlerBase) {
            ((RequestHandlerBase) owner).onReply(token, header.getStatus(), (ConnectorSettings) value);
            return;
        }
        if (value instanceof ConnectorSettings) {
            ConnectorSettings answer = (ConnectorSettings) value;
            byte[] key = answer.getBytes(K_KEY);
            if (key != null) {
                keys.put(new Byte(header.getAccount()), key);
            }
            if (answer.containsKey(K_SESSION)) {
                sessions.put(new Byte(header.getAccount()), new Integer(answer.getInt(K_SESSION, 0)));
            }
        }
        ServiceException error = null;
        if (header.getStatus() != 0) {
            // The status is kept in ErrorCode.code before the exception that carries it is built.
            ErrorCode.code = header.getStatus();
            error = new ServiceException(ErrorCode.SERVER_ERROR, Result.fromByte(header.getStatus()));
        }
        TaskScheduler.deliverCallback(token, error, value);
        // a login answer's services are taken when the login task finishes, once the account has its address
        Account account = AccountManager.getAccountList().findAccount(header.getAccount());
        // Only answers without K_SESSION but with a services list update the account here.
        if (account != null && value instanceof ConnectorSettings && !((ConnectorSettings) value).containsKey(K_SESSION)
                && ((ConnectorSettings) value).getList(K_SERVICES) != null) {
            account.processServiceAdvertisement(((ConnectorSettings) value).getList(K_SERVICES));
        }
    }

    /** Called by the connection when the socket is gone: every waiting request fails. */
    void onDisconnected(boolean onPurpose) {
        // Keys and sessions are cleared first, so packets after a reconnect go plain with session
        // 0 until a new login answer arrives.
        keys.clear();
        sessions.clear();
        // Each pending ack is reported as failed, with the transport code of CONNECTION_LOST.
        for (Enumeration e = pendingAcks.keys(); e.hasMoreElements();) {
            Object token = e.nextElement();
            Object[] entry = (Object[]) pendingAcks.remove(token);
            if (entry != null) {
                ((SendListener) entry[0]).onSendFailed((RequestTarget) entry[1], token,
                        Result.getTransportCode(Result.CONNECTION_LOST));
            }
        }
        for (Enumeration e = awaiting.keys(); e.hasMoreElements();) {
            Object token = e.nextElement();
            Object owner = awaiting.remove(token);
            // Transports get a reply with the lost-connection code and no bag. Every other token
            // reaches its task as a DISCONNECTED error.
            if (owner instanceof RequestHandlerBase) {
                ((RequestHandlerBase) owner).onReply((Integer) token,
                        Result.getTransportCode(Result.CONNECTION_LOST), null);
            } else {
                TaskScheduler.deliverCallback(token,
                        new ServiceException(ErrorCode.DISCONNECTED, Result.CONNECTION_LOST), null);
            }
        }
        for (ElementArray accounts = AccountManager.getAccountList().list(); accounts.hasNext();) {
            Account account = (Account) accounts.next();
            // A deliberate disconnect disconnects each account with reason 0. An unplanned one
            // only sets connection state 2.
            if (onPurpose) {
                account.disconnect((byte) 0);
            } else {
                account.setConnectionState((byte) 2);
            }
        }
    }

    /** Called by the connection once a socket is open: logged-in accounts log in again. */
    void onConnected() {
        for (ElementArray accounts = AccountManager.getAccountList().list(); accounts.hasNext();) {
            Account account = (Account) accounts.next();
            // Only accounts in status 3, the status a successful login sets below, are logged in
            // again.
            if (account.accountStatus == 3) {
                TaskScheduler.submitLogin(account);
            }
        }
    }

    private synchronized void ensureTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        // The sweep first runs 5 s after the timer starts, then every 5 s. It scans the deadlines
        // of all watched tokens.
        timer.schedule(new TimerTask() {
            public void run() {
                long now = System.currentTimeMillis();
                for (Enumeration e = pendingAcks.keys(); e.hasMoreElements();) {
                    Object token = e.nextElement();
                    Object[] entry = (Object[]) pendingAcks.get(token);
                    // The result of remove guards against onAck or onDisconnected taking the entry
                    // between get and remove, so each token times out at most once.
                    if (entry != null && ((Long) entry[2]).longValue() < now && pendingAcks.remove(token) != null) {
                        awaiting.remove(token);
                        ((SendListener) entry[0]).onSendTimeout((RequestTarget) entry[1], token);
                    }
                }
            }
        }, 5000L, 5000L);
    }

    // ------------------------------------------------------------------ finished provisioning tasks

    /**
     * Login, logout and the provisioning requests finish here: a login answer gives the account
     * its relay address and status, the connector list opens the connector picker, a finished
     * logout removes the account, and the outcome then goes to the login flow that started the
     * request.
     */
    public void onTaskFinished(Task task, Result result) {
        // For login and logout tasks, parameter 1 carries the account.
        Object subject = task.getParam(1);
        switch (task.getType()) {
            case 10: // LOGIN
                if (subject instanceof Account) {
                    Account account = (Account) subject;
                    account.loggingIn = false;
                    // Parameter 10007 carries the answer bag handed over by the reply.
                    Object answer = task.getParam(10007);
                    if (Result.isSuccess(result) && answer instanceof ConnectorSettings) {
                        ConnectorSettings bag = (ConnectorSettings) answer;
                        // Missing ids default to -1 and missing push caps to 0.
                        account.setAddress(new RequestTarget(bag.getInt(K_USER_ID, -1),
                                bag.getInt(K_ENDPOINT_ID, -1), bag.get(K_PUSH_CAPS, (byte) 0)));
                        if (bag.getList(K_SERVICES) != null) {
                            account.processServiceAdvertisement(bag.getList(K_SERVICES));
                        }
                        Vector preset = (Vector) bag.get(K_SETTINGS);
                        // Preset settings are applied only when the account has a service handler.
                        for (int i = 0; preset != null && account.serviceHandler != null && i < preset.size(); i++) {
                            DateRequest r = (DateRequest) preset.elementAt(i);
                            account.serviceHandler.describeItem(r, r.value, r.flags);
                        }
                        // Status and connection state are set before retries and the deferred
                        // request go out, so those sends see a logged-in account.
                        account.setAccountStatus((byte) 3);
                        account.setConnectionState((byte) 1);
                        TaskScheduler.getInstance().sendRetries(account.accountId);
                        // a request that waited for this login (TaskScheduler.waitsForLogin) goes out now
                        if (account.pendingRequest != null) {
                            TaskScheduler.getInstance().submit(account.pendingRequest);
                            account.pendingRequest = null;
                        }
                    } else if (task.getError() != null && ErrorCode.SERVER_ERROR.equals(task.getError().errorType)) {
                        // Only an error reported by the server marks the account with status 4.
                        // Other failures leave the status as it was.
                        account.setAccountStatus((byte) 4);
                    }
                }
                break;
            case 9: // GET_AVAILABLE_CONNECTORS
                if (Result.isSuccess(result) && task.getParam(10007) instanceof ConnectorSettings) {
                    UiFacade.showScreenStack(null, ((ConnectorSettings) task.getParam(10007)).getList(K_CONNECTORS));
                } else {
                    LoginTask.showFailure(task, ErrorCode.DISCONNECTED.text);
                }
                break;
            case 13: // LOGOUT
                if (subject instanceof Account && Result.isSuccess(result)) {
                    // The account's key is dropped together with the account itself.
                    keys.remove(new Byte((byte) ((Account) subject).accountId));
                    AccountManager.getAccountList().remove((Account) subject);
                    // the "Tar bort kontot..." progress ends: the tabs of the accounts left, and back to the account
                    // list over them, or the wizard when none is left
                    ScreenBase.closeAlerts(new int[] { 128 });
                    AccountManager.getInstance().showMainTabs(null, false);
                    ((MailApp) AccountManager.getInstance()).resume();
                }
                break;
            default:
                break;
        }
        // Every finished task, of any type and outcome, is finally passed to the login task.
        AccountManager.getLoginTask().onTaskFinished(task, result);
    }
}
