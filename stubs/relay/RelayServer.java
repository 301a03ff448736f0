/*
 * Stand-in for the relay server the client talks to (Java SE, 127.0.0.1 only). It speaks the client's packet
 * protocol with the client's own codec classes and answers every request from its state, which it loads from a
 * data file (see relay-data.txt) and keeps in memory: accounts with their mail, calendar and contact items,
 * connectors and directory entries. It can also download a connected client's log ({@link #fetchLog}), asked for by a
 * line "log <address>" on its standard input. Start: {@code java -cp <classes> relay.RelayServer <port> <data file>}.
 */
package relay;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import unnamed.ConnectionManager;
import unnamed.ConnectorSettings;
import unnamed.DateRequest;
import unnamed.DecryptInputStream;
import unnamed.DeviceInfo;
import unnamed.EncryptingOutputStream;
import unnamed.ItemChange;
import unnamed.ObjectSet;
import unnamed.PacketHeader;
import unnamed.StreamCodec;
import unnamed.RequestHandlerBase;
import unnamed.Result;
import unnamed.ServiceEntry;
import unnamed.SyncEntry;
import unnamed.SyncItemSetting;
import unnamed.SyncPackage;
import unnamed.ZoneInfo;

public final class RelayServer {
    static final short MAIL = 256, CALENDAR = 257, CONTACTS = 258, DIRECTORY = 261, RESOURCE = 7, PUSH = 254;
    static final int INBOX = 1, OUTBOX = 2, SENT = 5;
    /** Mail keys of the client's mail entries, contact-search keys, calendar keys. */
    static final int SUBJECT = 1054721, DATE = 1054723, UNREAD = 1054724, SENDER = 1054725, TO = 1054726,
            BODY = 1054730, ATTACHMENTS = 1054731, BODY_INFO = 1054733, MEETING = 1054745, QUERY = 1056869, FOUND = 1056874, MORE = 1056875,
            EVENT_SUBJECT = 1055745, EVENT_NOTES = 1055746, EVENT_START = 1055749, EVENT_END = 1055773;
    /** A synced mail carries at most this many characters of its body; the rest is fetched in chunks. */
    static final int BODY_PREVIEW = 1000;
    /** Refusals: unknown request, bad password, unknown item or number. */
    static final byte REFUSED = 2, BAD_LOGIN = 10, UNKNOWN = 11;

    static final class Item {
        final int id;
        int parent;
        short rc = 1;
        ConnectorSettings data;
        String body = "";
        /** Attachment file name → its content. */
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Item(int id, int parent, ConnectorSettings data) {
            this.id = id;
            this.parent = parent;
            this.data = data;
        }
    }

    static final class Account {
        final String email, password, name, phone;
        final int userId;
        final Map<Short, Map<Integer, Item>> items = new HashMap<Short, Map<Integer, Item>>();
        /** endpoint id (a device's own, given at its first login) → content → item id → {rc, lcc} that device holds */
        final Map<Integer, Map<Short, Map<Integer, short[]>>> devices = new HashMap<Integer, Map<Short, Map<Integer, short[]>>>();
        /** endpoint id → content → the device's own number of an item it added → the relay's id of that item */
        final Map<Integer, Map<Short, Map<Integer, Integer>>> numbers = new HashMap<Integer, Map<Short, Map<Integer, Integer>>>();
        /** content → item id → an item a device deleted, kept to tell the account's other devices */
        final Map<Short, Map<Integer, Item>> gone = new HashMap<Short, Map<Integer, Item>>();
        final List<ConnectorSettings> settings = new ArrayList<ConnectorSettings>();
        /** Settings the data file gives the account, sent in every login answer. */
        final Vector<DateRequest> preset = new Vector<DateRequest>();
        /** Served services and their states (-1 none yet), advertised in login and settings answers. */
        final Map<Short, Byte> services = new HashMap<Short, Byte>();
        /** "item id/file name" → the bytes uploaded so far of a file attached on the phone */
        final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
        /** outbox mails whose content came, waiting for their files */
        final Set<Integer> waiting = new HashSet<Integer>();

        /** A mail's key naming the mail it forwards or answers (that mail's item id). */
        static final int SOURCE_REVISION = 1054737;

        /**
         * The files attached on the phone (with a local path) that are up in full, and those of the original mail
         * (source revision: its item id) that a forward names, by name; null while one is not up.
         */
        Map<String, byte[]> uploaded(Item mail) {
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            ObjectSet list = (ObjectSet) mail.data.get(ATTACHMENTS);
            for (int i = 0; list != null && i < list.size(); i++) {
                ConnectorSettings f = (ConnectorSettings) list.get(i);
                if (f.containsKey(1051705)) {
                    byte[] got = uploads.get(mail.id + "/" + f.getString(1051665, ""));
                    if (got == null || got.length < f.getInt(DeviceInfo.FULL_SIZE, 0)) {
                        return null;
                    }
                    files.put(f.getString(1051665, ""), got);
                } else {
                    Item original = store(MAIL).get(mail.data.getInt(SOURCE_REVISION, -1));
                    byte[] kept = original == null ? null : original.files.get(f.getString(1051665, ""));
                    if (kept != null) {
                        files.put(f.getString(1051665, ""), kept);
                    }
                }
            }
            return files;
        }

        Account(String email, String password, String name, String phone, int userId) {
            this.email = email;
            this.password = password;
            this.name = name;
            this.phone = phone;
            this.userId = userId;
            services.put(MAIL, (byte) 1);
            services.put(CALENDAR, (byte) -1);
            services.put(CONTACTS, (byte) 1);
        }

        synchronized Map<Integer, Item> store(short content) {
            Map<Integer, Item> m = items.get(content);
            if (m == null) {
                items.put(content, m = new HashMap<Integer, Item>());
            }
            return m;
        }

        synchronized Map<Integer, Item> gone(short content) {
            return gone.computeIfAbsent(content, c -> new HashMap<Integer, Item>());
        }
    }

    private final ServerSocket server;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<ConnectorSettings> connectors = new ArrayList<ConnectorSettings>();
    private final List<String[]> directory = new ArrayList<String[]>();
    private final List<Session> sessions = new ArrayList<Session>();
    /** account email → the client log last downloaded from it */
    final Map<String, byte[]> logs = new HashMap<String, byte[]>();
    private final Random random = new Random();
    private int nextItemId = 1000000;

    public RelayServer(int port, String dataFile) throws IOException {
        load(dataFile);
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("relay listening on 127.0.0.1:" + relay.getPort());
        Thread commands = new Thread(() -> relay.readCommands(System.in));
        commands.setDaemon(true);
        commands.start();
        relay.run();
    }

    /** Lines "log <address>" download the log of that connected account into relay-log-<address>.txt in the temp folder. */
    void readCommands(InputStream in) {
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = lines.readLine()) != null;) {
                String[] w = line.trim().split("\\s+");
                if (w.length != 2 || !w[0].equals("log")) {
                    log("unknown command: " + line + " (log <address>)");
                    continue;
                }
                try {
                    byte[] got = fetchLog(w[1], new int[1]);
                    if (got != null) {
                        java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), "relay-log-" + w[1] + ".txt");
                        java.nio.file.Files.write(file.toPath(), got);
                        log("log of " + w[1] + " saved in " + file);
                    }
                } catch (IOException | InterruptedException e) {
                    log("log of " + w[1] + " not downloaded: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            log("standard input: " + e.getMessage());
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts clients on a background thread. */
    public void start() {
        Thread t = new Thread() {
            public void run() {
                RelayServer.this.run();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void run() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                synchronized (sessions) {
                    sessions.add(s);
                }
                s.start();
            } catch (IOException e) {
                log("accept: " + e.getMessage());
            }
        }
    }

    public void close() throws IOException {
        server.close();
        synchronized (sessions) {
            for (Session s : sessions) {
                s.close();
            }
        }
    }

    /**
     * Downloads the client log from the client where the account is logged in: the list, then the chunks of its
     * first entry up to the listed size (the log goes on growing meanwhile). Keeps and returns the bytes; listed[0] gets the size the list gave. Null when the client lists
     * no log (refused).
     */
    public byte[] fetchLog(String email, int[] listed) throws IOException, InterruptedException {
        Session session = null;
        synchronized (sessions) {
            for (Session s : sessions) {
                if (s.logins.containsValue(accounts.get(email.toLowerCase()))) {
                    session = s;
                }
            }
        }
        if (session == null) {
            throw new IOException(email + " is not connected");
        }
        ConnectorSettings request = new ConnectorSettings();
        request.put(0, new Integer(1));
        Object list = session.ask((short) 1, request).get(RequestHandlerBase.K_DATA);
        Vector entries = list instanceof ConnectorSettings ? (Vector) ((ConnectorSettings) list).get(0) : null;
        if (entries == null || entries.isEmpty()) {
            log("client lists no log for " + email);
            return null;
        }
        listed[0] = ((ConnectorSettings) entries.elementAt(0)).getInt(1, -1);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        request.put(0, new Integer(2));
        for (boolean last = false; !last && got.size() < listed[0];) {
            request.put(RequestHandlerBase.K_OFFSET, new Integer(got.size()));
            request.put(RequestHandlerBase.K_LENGTH, new Integer(Math.min(512, listed[0] - got.size())));
            ConnectorSettings chunk = session.ask((short) 2, request);
            if (chunk.getInt(ConnectionManager.K_RESULT, -1) != 0) {
                throw new IOException("log chunk at " + got.size() + " failed: " + chunk.getInt(ConnectionManager.K_RESULT, -1));
            }
            got.write(chunk.getBytes(RequestHandlerBase.K_DATA));
            last = chunk.getBoolean(RequestHandlerBase.K_LAST, true);
        }
        session.ask((short) 3, request);
        logs.put(email.toLowerCase(), got.toByteArray());
        log("downloaded " + got.size() + " bytes of log from " + email);
        return got.toByteArray();
    }

    static void log(String text) {
        System.out.println("[relay] " + text);
    }

    // ------------------------------------------------------------------ data

    /**
     * Lines: {@code account email password name [phone]}, {@code connector mode type name icon},
     * {@code mail email from-address | subject | body},
     * {@code event email yyyyMMddHHmm yyyyMMddHHmm [daily|weekly|monthly|yearly count] | subject | notes},
     * {@code contact name | email | phone}, {@code attach email file-name | text} (a file on the account's last mail),
     * {@code meeting email organizer-address yyyyMMddHHmm yyyyMMddHHmm [series as for event] | subject
     * [| attendee-address, ...]} (a meeting request mail),
     * {@code setting email content context property value} (true/false, a number or text, sent at login).
     * '#' starts a comment.
     */
    private void load(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] head = line.split("\\|");
                String[] w = head[0].trim().split("\\s+");
                if (w[0].equals("account")) {
                    accounts.put(w[1].toLowerCase(), new Account(w[1], w[2], w[3], w.length > 4 ? w[4] : null,
                            accounts.size() + 1));
                } else if (w[0].equals("connector")) {
                    ConnectorSettings c = new ConnectorSettings();
                    c.put(39, new Integer(Integer.parseInt(w[1])));
                    c.put(10, new Integer(Integer.parseInt(w[2])));
                    c.put(11, w[3]);
                    c.put(49, w[4]);
                    connectors.add(c);
                } else if (w[0].equals("mail")) {
                    addMail(w[1], w[2], null, head[1].trim(), head[2].trim());
                } else if (w[0].equals("event")) {
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
                    ConnectorSettings e = new ConnectorSettings();
                    try {
                        e.put(EVENT_START, f.parse(w[2]));
                        e.put(EVENT_END, f.parse(w[3]));
                    } catch (java.text.ParseException ex) {
                        throw new IOException("bad date in: " + line);
                    }
                    e.put(EVENT_SUBJECT, head[1].trim());
                    e.put(EVENT_NOTES, head.length > 2 ? head[2].trim() : "");
                    e.put(1055753, new Integer(0)); // status flag: not out of office
                    repeat(e, w, 4);
                    Account a = accounts.get(w[1].toLowerCase());
                    synchronized (this) {
                        a.store(CALENDAR).put(nextItemId, new Item(nextItemId, 0, e));
                        nextItemId++;
                    }
                } else if (w[0].equals("meeting")) {
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
                    int id = addMail(w[1], w[2], null, head[1].trim(), "");
                    ConnectorSettings e = new ConnectorSettings();
                    try {
                        e.put(EVENT_START, f.parse(w[3]));
                        e.put(EVENT_END, f.parse(w[4]));
                    } catch (java.text.ParseException ex) {
                        throw new IOException("bad date in: " + line);
                    }
                    e.put(EVENT_SUBJECT, head[1].trim());
                    e.put(1055753, new Integer(0));
                    e.put(1055763, ("meeting-" + id).getBytes("UTF-8"));
                    e.put(1055765, new Date()); // the request's last update
                    repeat(e, w, 5);
                    ConnectorSettings organizer = new ConnectorSettings();
                    organizer.put(1, "");
                    organizer.put(2, w[2]);
                    e.put(1055760, organizer);
                    if (head.length > 2) { // attendees: stored accounts by their names
                        ObjectSet people = new ObjectSet();
                        for (String address : head[2].split(",")) {
                            ConnectorSettings person = new ConnectorSettings();
                            Account known = accounts.get(address.trim().toLowerCase());
                            person.put(1, known == null ? "" : known.name);
                            person.put(2, address.trim());
                            people.add(person);
                        }
                        e.put(1055761, people);
                    }
                    accounts.get(w[1].toLowerCase()).store(MAIL).get(id).data.put(MEETING, e);
                } else if (w[0].equals("attach")) {
                    Account a = accounts.get(w[1].toLowerCase());
                    Item last = null;
                    for (Item i : a.store(MAIL).values()) {
                        if (last == null || i.id > last.id) {
                            last = i;
                        }
                    }
                    attach(last, w[2], head[1].trim().getBytes("UTF-8"));
                } else if (w[0].equals("setting")) {
                    String v = w[5];
                    accounts.get(w[1].toLowerCase()).preset.add(new DateRequest(Short.parseShort(w[2]),
                            Integer.parseInt(w[3]), Integer.parseInt(w[4]), v.equals("true") || v.equals("false")
                                    ? (Object) Boolean.valueOf(v) : v.matches("-?\\d+") ? (Object) Integer.valueOf(v) : v));
                } else if (w[0].equals("contact")) {
                    directory.add(new String[] { w.length > 1 ? head[0].substring(head[0].indexOf(' ')).trim() : "",
                            head[1].trim(), head.length > 2 ? head[2].trim() : "" });
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * An event's optional series, words at..at+1 of its line: daily, weekly, monthly or yearly and the number of
     * occurrences, kept in the fields the client's RecurrenceRule reads (weekday, day and month from the start).
     */
    private static void repeat(ConnectorSettings e, String[] w, int at) {
        if (w.length < at + 2) {
            return;
        }
        int type = Arrays.asList("daily", "weekly", "monthly", "yearly").indexOf(w[at]);
        Calendar start = Calendar.getInstance();
        start.setTime(e.getDate(EVENT_START));
        ConnectorSettings rule = new ConnectorSettings();
        rule.put(1055844, new Integer(type));
        rule.put(1055849, new Integer(1));
        rule.put(1055851, new Integer(Integer.parseInt(w[at + 1])));
        if (type == 1) {
            rule.put(1055845, new Short((short) (1 << (start.get(Calendar.DAY_OF_WEEK) - 1))));
        } else if (type >= 2) {
            rule.put(1055846, new Short((short) start.get(Calendar.DAY_OF_MONTH)));
            rule.put(1055847, new Short((short) (start.get(Calendar.MONTH) + 1)));
        }
        e.put(1055769, rule);
        e.put(1055771, new ZoneInfo(TimeZone.getDefault()));
        e.put(1055772, Boolean.TRUE);
    }

    private static void attach(Item mail, String name, byte[] content) {
        ConnectorSettings att = new ConnectorSettings();
        att.put(1051665, name);
        att.put(DeviceInfo.FULL_SIZE, new Integer(content.length));
        att.put(DeviceInfo.ESTIMATED_SIZE, new Integer(content.length));
        ObjectSet list = (ObjectSet) mail.data.get(ATTACHMENTS);
        if (list == null) {
            mail.data.put(ATTACHMENTS, list = new ObjectSet());
        }
        list.add(att);
        mail.files.put(name, content);
    }

    /** Puts a mail into the inbox of a stored account and tells its logged-in sessions. Returns the item id. */
    public int addMail(String toEmail, String from, String fromName, String subject, String body) {
        return addMail(toEmail, from, fromName, subject, body, new HashMap<String, byte[]>());
    }

    int addMail(String toEmail, String from, String fromName, String subject, String body, Map<String, byte[]> files) {
        Account a = accounts.get(toEmail.toLowerCase());
        if (a == null) {
            return -1;
        }
        ConnectorSettings m = new ConnectorSettings();
        m.put(SUBJECT, subject);
        m.put(DATE, new Date());
        m.put(UNREAD, Boolean.TRUE);
        ConnectorSettings sender = new ConnectorSettings();
        sender.put(1, fromName == null ? "" : fromName);
        sender.put(2, from);
        m.put(SENDER, sender);
        Vector<ConnectorSettings> to = new Vector<ConnectorSettings>();
        ConnectorSettings rcpt = new ConnectorSettings();
        rcpt.put(1, a.name);
        rcpt.put(2, a.email);
        to.addElement(rcpt);
        m.put(TO, to);
        int id;
        synchronized (this) {
            id = nextItemId++;
        }
        Item item = new Item(id, INBOX, m);
        item.body = body;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            attach(item, f.getKey(), f.getValue());
        }
        synchronized (a) {
            a.store(MAIL).put(id, item);
        }
        log("mail " + id + " for " + a.email + ": " + subject);
        tell(a, null);
        return id;
    }

    /** The content of a file attached to a mail of an account's inbox, for checks; null if there is none. */
    public byte[] file(String email, String subject, String name) {
        Account a = accounts.get(email.toLowerCase());
        synchronized (a) {
            for (Item i : a.store(MAIL).values()) {
                if (i.parent == INBOX && subject.equals(i.data.getString(SUBJECT, null)) && i.files.containsKey(name)) {
                    return i.files.get(name);
                }
            }
        }
        return null;
    }

    /** The bytes uploaded so far of a file that the phone attaches to its mail of the id, for checks; null if none. */
    public byte[] upload(String email, int id, String name) {
        Account a = accounts.get(email.toLowerCase());
        synchronized (a) {
            return a.uploads.get(id + "/" + name);
        }
    }

    /** The mail items stored for an account (inbox, outbox and sent), for checks. */
    public int countMail(String email, int folder) {
        Account a = accounts.get(email.toLowerCase());
        int n = 0;
        synchronized (a) {
            for (Item i : a.store(MAIL).values()) {
                if (i.parent == folder) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Renames an account's event on the server side, as another device's edit would, and tells its sessions. */
    public void renameEvent(String email, String subject, String newSubject) {
        Account a = accounts.get(email.toLowerCase());
        synchronized (a) {
            for (Item i : a.store(CALENDAR).values()) {
                if (subject.equals(i.data.getString(EVENT_SUBJECT, null))) {
                    i.data.put(EVENT_SUBJECT, newSubject);
                    i.rc++;
                }
            }
        }
        tell(a, null);
    }

    /** Tells the sessions where the account is logged in, but the one given, that it has something new. */
    void tell(Account a, Session except) {
        synchronized (sessions) {
            for (Session s : sessions) {
                if (s != except) {
                    s.push(a);
                }
            }
        }
    }

    /** The subjects of an account's events, for checks. */
    public List<String> eventSubjects(String email) {
        Account a = accounts.get(email.toLowerCase());
        List<String> subjects = new ArrayList<String>();
        synchronized (a) {
            for (Item i : a.store(CALENDAR).values()) {
                subjects.add(i.data.getString(EVENT_SUBJECT, null));
            }
        }
        return subjects;
    }

    /** What a sync package carries for an item: the stored data, for mail with the start of the body. */
    static SyncEntry entryOf(short content, Item item) {
        SyncEntry e = new SyncEntry(item.data);
        if (content == MAIL) {
            e.put(BODY, item.body.length() > BODY_PREVIEW ? item.body.substring(0, BODY_PREVIEW) : item.body);
            ConnectorSettings info = new ConnectorSettings();
            info.put(DeviceInfo.FULL_SIZE, new Integer(item.body.length() * 2));
            info.put(DeviceInfo.ESTIMATED_SIZE, new Integer(item.body.length() * 2));
            e.put(BODY_INFO, info);
        }
        return e;
    }

    /** The body the client reads in chunks: two bytes per character, low byte first. */
    static byte[] bodyBytes(String body) {
        byte[] b = new byte[body.length() * 2];
        for (int i = 0; i < body.length(); i++) {
            b[2 * i] = (byte) body.charAt(i);
            b[2 * i + 1] = (byte) (body.charAt(i) >> 8);
        }
        return b;
    }

    // ------------------------------------------------------------------ one client connection

    final class Session extends Thread {
        private final Socket socket;
        private final DataOutputStream out;
        private final Map<Byte, Account> logins = new HashMap<Byte, Account>();
        private final Map<Byte, byte[]> keys = new HashMap<Byte, byte[]>();
        /** account → the endpoint id of this device */
        private final Map<Account, Integer> endpoints = new HashMap<Account, Integer>();
        /** our package token → account byte, content, items sent */
        private final Map<Integer, Object[]> sent = new HashMap<Integer, Object[]>();
        private Account pendingLogin;
        /** "account/content/item id" → {result package, client token, ids still awaited} of a change package waiting for content */
        private final Map<String, Object[]> held = new HashMap<String, Object[]>();
        private int nextToken = 1;
        /** token → the client's answer to a request we sent it */
        private final Map<Integer, ConnectorSettings> answers = new HashMap<Integer, ConnectorSettings>();

        /** Item id → {rc, lcc} this device holds of the account's content. */
        Map<Integer, short[]> known(Account a, short content) {
            synchronized (a) {
                return a.devices.get(endpoints.get(a)).computeIfAbsent(content, c -> new HashMap<Integer, short[]>());
            }
        }

        /** This device's numbers of the items it added (of the account's content) → the relay's ids of them. */
        Map<Integer, Integer> numbers(Account a, short content) {
            synchronized (a) {
                return a.numbers.computeIfAbsent(endpoints.get(a), e -> new HashMap<Short, Map<Integer, Integer>>())
                        .computeIfAbsent(content, c -> new HashMap<Integer, Integer>());
            }
        }

        /** The relay's id of an item this device names: a number it gave an item it added (negative) gets one of its own. */
        int relayId(Account a, short content, int number) {
            if (number >= 0) {
                return number;
            }
            synchronized (a) {
                Map<Integer, Integer> ids = numbers(a, content);
                if (!ids.containsKey(number)) {
                    synchronized (RelayServer.this) {
                        ids.put(number, nextItemId++);
                    }
                }
                return ids.get(number);
            }
        }

        /** The id this device knows an item by: its own number for an item it added, the relay's id for the rest. */
        int number(Account a, short content, int id) {
            synchronized (a) {
                for (Map.Entry<Integer, Integer> e : numbers(a, content).entrySet()) {
                    if (e.getValue() == id) {
                        return e.getKey();
                    }
                }
                return id;
            }
        }

        /** Sends the client a log request (service LOG, device account 0) and waits for its answer. */
        ConnectorSettings ask(short method, ConnectorSettings request) throws IOException, InterruptedException {
            int token;
            synchronized (this) {
                token = nextToken++;
            }
            write((byte) 0, (byte) 0, ConnectionManager.LOG, method, token, (byte) 0, encode(request));
            long end = System.currentTimeMillis() + 10000;
            synchronized (answers) {
                while (!answers.containsKey(token) && System.currentTimeMillis() < end) {
                    answers.wait(500);
                }
                ConnectorSettings a = answers.remove(token);
                if (a == null) {
                    throw new IOException("no answer to log request " + method);
                }
                return a;
            }
        }

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                log("close: " + e.getMessage());
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[23];
                while (true) {
                    short magic = in.readShort();
                    if (magic == PacketHeader.PING) {
                        continue;
                    }
                    if (magic != PacketHeader.MAGIC) {
                        throw new IOException("bad magic " + magic);
                    }
                    in.readFully(head);
                    PacketHeader h = new PacketHeader(head, 0);
                    byte[] body = new byte[h.getBodyLength()];
                    in.readFully(body);
                    if ((h.getFlags() & ConnectionManager.ENCRYPTED) != 0) {
                        body = readAll(new DecryptInputStream(keys.get(h.getAccount()), new ByteArrayInputStream(body)));
                    }
                    handle(h, body);
                }
            } catch (IOException e) {
                log("session ended: " + e.getMessage());
            } finally {
                synchronized (sessions) {
                    sessions.remove(this);
                }
                close();
            }
        }

        private byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        }

        private synchronized void write(byte flags, byte account, short service, short method, int token, byte status,
                byte[] body) throws IOException {
            byte[] key = keys.get(account);
            if (key != null && (flags & ConnectionManager.ACK) == 0) {
                ByteArrayOutputStream c = new ByteArrayOutputStream();
                EncryptingOutputStream es = new EncryptingOutputStream(key, c);
                es.write(body);
                es.finish();
                body = c.toByteArray();
                flags |= ConnectionManager.ENCRYPTED;
            }
            out.writeShort(PacketHeader.MAGIC);
            new PacketHeader(flags, account, service, method, token, 0, status, (byte) 1, body.length).writeTo(out);
            out.write(body);
            out.flush();
        }

        private void reply(PacketHeader h, byte status, ConnectorSettings answer) throws IOException {
            write(ConnectionManager.REPLY, h.getAccount(), h.getService(), h.getMethod(), h.getToken(), status,
                    encode(answer == null ? new ConnectorSettings() : answer));
        }

        private byte[] encode(Object value) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            StreamCodec.writeObject(new DataOutputStream(b), value);
            return b.toByteArray();
        }

        private ConnectorSettings decode(byte[] body) throws IOException {
            Object o = StreamCodec.readObject(new DataInputStream(new ByteArrayInputStream(body)));
            return o instanceof ConnectorSettings ? (ConnectorSettings) o : new ConnectorSettings();
        }

        /** The account a packet is for; an unknown account byte takes the account of a login made without one. */
        private Account accountOf(byte b) {
            Account a = logins.get(b);
            if (a == null && b != 0 && pendingLogin != null) {
                logins.put(b, a = pendingLogin);
                pendingLogin = null;
            }
            return a;
        }

        void push(Account a) {
            for (Map.Entry<Byte, Account> e : logins.entrySet()) {
                if (e.getValue() == a) {
                    try {
                        write((byte) 0, e.getKey(), PUSH, (short) 1, nextToken++, (byte) 0, new byte[] { 1 });
                    } catch (IOException ex) {
                        log("push failed: " + ex.getMessage());
                    }
                }
            }
        }

        private void handle(PacketHeader h, byte[] body) throws IOException {
            byte flags = h.getFlags();
            if ((flags & ConnectionManager.REPLY) != 0) {
                synchronized (answers) {
                    answers.put(h.getToken(), decode(body));
                    answers.notifyAll();
                }
            }
            if ((flags & (ConnectionManager.ACK | ConnectionManager.REPLY)) != 0) {
                return;
            }
            if ((flags & ConnectionManager.ACK_WANTED) != 0) {
                write(ConnectionManager.ACK, h.getAccount(), h.getService(), h.getMethod(), h.getToken(), (byte) 0,
                        new byte[] { 1 });
            }
            switch (h.getService()) {
                case ConnectionManager.SESSION:
                    request(h, decode(body));
                    break;
                case DIRECTORY:
                    search(h, decode(body));
                    break;
                case RESOURCE:
                    reply(h, (byte) 0, new ConnectorSettings());
                    break;
                default:
                    if (h.getMethod() >= RequestHandlerBase.GET_CHUNK) {
                        chunk(h, decode(body));
                    } else {
                        content(h, body);
                    }
                    break;
            }
        }

        // -------------------------------------------------------------- session requests (method = task type)

        private void request(PacketHeader h, ConnectorSettings bag) throws IOException {
            Account a;
            ConnectorSettings answer = new ConnectorSettings();
            switch (h.getMethod()) {
                case 10: // LOGIN
                    a = findAccount(bag);
                    if (a == null || !a.password.equals(bag.getString(ConnectionManager.K_PASSWORD, bag.getString(1052679, null)))) {
                        log("login refused for " + bag.getString(ConnectionManager.K_EMAIL, null));
                        reply(h, BAD_LOGIN, null);
                        return;
                    }
                    answer.put(ConnectionManager.K_USER_ID, new Integer(a.userId));
                    int endpoint = bag.getInt(ConnectionManager.K_ENDPOINT_ID, -1);
                    synchronized (a) {
                        // a device's first login gives it an endpoint of its own; later logins name it
                        for (int e = a.userId * 1000 + 1; endpoint <= 0; e++) {
                            endpoint = a.devices.containsKey(e) ? endpoint : e;
                        }
                        a.devices.computeIfAbsent(endpoint, e -> new HashMap<Short, Map<Integer, short[]>>());
                    }
                    endpoints.put(a, endpoint);
                    answer.put(ConnectionManager.K_ENDPOINT_ID, new Integer(endpoint));
                    answer.put(ConnectionManager.K_PUSH_CAPS, new Byte((byte) 0));
                    answer.put(ConnectionManager.K_EMAIL, a.email);
                    answer.put(11, a.name);
                    answer.put(ConnectionManager.K_SESSION, new Integer(random.nextInt() & 0x7fffffff));
                    answer.put(ConnectionManager.K_KEY, newKey());
                    advertise(a, answer);
                    answer.put(ConnectionManager.K_SETTINGS, new Vector<DateRequest>(a.preset));
                    reply(h, (byte) 0, answer);
                    keys.put(h.getAccount(), answer.getBytes(ConnectionManager.K_KEY));
                    logins.put(h.getAccount(), a);
                    if (h.getAccount() == 0) {
                        pendingLogin = a;
                    }
                    log("login " + a.email + " as account " + h.getAccount());
                    return;
                case 36: // RENEW_ENCRYPTION_KEYS
                    answer.put(ConnectionManager.K_KEY, newKey());
                    reply(h, (byte) 0, answer);
                    keys.put(h.getAccount(), answer.getBytes(ConnectionManager.K_KEY));
                    return;
                case 9: { // GET_AVAILABLE_CONNECTORS
                    ObjectSet list = new ObjectSet();
                    for (ConnectorSettings c : connectors) {
                        list.add(c);
                    }
                    answer.put(ConnectionManager.K_CONNECTORS, list);
                    break;
                }
                case 13: // LOGOUT
                    logins.remove(h.getAccount());
                    keys.remove(h.getAccount());
                    break;
                case 25: { // SEND_MARKETING_MAIL: an information mail to the address, if it is a stored account
                    String to = bag.getString(ConnectionManager.K_TEXT, "");
                    if (addMail(to, "info@relay.invalid", "Relay", "V\u00e4lkommen", "Information om tj\u00e4nsten.") < 0) {
                        reply(h, UNKNOWN, null);
                        return;
                    }
                    break;
                }
                case 26: { // VALIDATE_URL
                    String url = bag.getString(ConnectionManager.K_URL, "");
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        reply(h, REFUSED, null);
                        return;
                    }
                    break;
                }
                case 32: { // VALIDATE_MSISDN: a number some stored account has
                    String number = bag.getString(ConnectionManager.K_TEXT, "");
                    boolean found = false;
                    for (Account x : accounts.values()) {
                        found |= number.equals(x.phone);
                    }
                    if (!found) {
                        reply(h, UNKNOWN, null);
                        return;
                    }
                    break;
                }
                case 17: // SETTING_SYNC
                    a = accountOf(h.getAccount());
                    if (a != null) {
                        a.settings.add(bag);
                        // a service switched on or off on the device (setting -10001) takes that state here and
                        // starts afresh: the device holds none of its items, and is told to sync once answered
                        Object values = bag.get(2);
                        boolean changed = false;
                        for (int i = 0; values instanceof Vector && i < ((Vector<?>) values).size(); i++) {
                            Object v = ((Vector<?>) values).get(i);
                            short content = v instanceof DateRequest ? ((DateRequest) v).content : 0;
                            if (v instanceof DateRequest && ((DateRequest) v).property == -10001
                                    && a.services.containsKey(content)) {
                                Object state = ((DateRequest) v).value;
                                Byte now = state instanceof Byte ? (Byte) state
                                        : Byte.valueOf((byte) (Boolean.TRUE.equals(state) ? 1 : 0));
                                a.services.put(content, now); // the account's state, which its other devices take at login
                                known(a, content).clear();
                                numbers(a, content).clear();
                                changed = true;
                            }
                        }
                        advertise(a, answer);
                        reply(h, (byte) 0, answer);
                        if (changed) {
                            push(a);
                        }
                        return;
                    }
                    log("settings refused: no login for account " + h.getAccount() + " on this connection");
                    reply(h, UNKNOWN, null);
                    return;
                case 21: // SEND_UPDATE_PROFILE
                case 22: // REGISTER_ENDPOINT
                case 23: // LOOKUP_SERVICE
                case 24: // ADD_ISP_SERVER
                case 31: // PING_ENDPOINT
                    break;
                default:
                    reply(h, REFUSED, null);
                    return;
            }
            reply(h, (byte) 0, answer);
        }

        /** Puts the account's services with their states into an answer. */
        private void advertise(Account a, ConnectorSettings answer) {
            ObjectSet list = new ObjectSet();
            for (Map.Entry<Short, Byte> e : a.services.entrySet()) {
                list.add(new ServiceEntry(e.getKey(), e.getValue()));
            }
            answer.put(ConnectionManager.K_SERVICES, list);
        }

        private Account findAccount(ConnectorSettings bag) {
            int[] keysOfName = { ConnectionManager.K_EMAIL, ConnectionManager.K_USERNAME, 1052676, 20 };
            for (int i = 0; i < keysOfName.length; i++) {
                String name = bag.getString(keysOfName[i], null);
                if (name != null && accounts.get(name.toLowerCase()) != null) {
                    return accounts.get(name.toLowerCase());
                }
            }
            return null;
        }

        private byte[] newKey() {
            byte[] key = new byte[16];
            random.nextBytes(key);
            return key;
        }

        // -------------------------------------------------------------- directory search

        private void search(PacketHeader h, ConnectorSettings query) throws IOException {
            String q = query.getString(QUERY, "").toLowerCase();
            int max = query.getInt(1056871, 25);
            ObjectSet found = new ObjectSet();
            int matches = 0;
            for (String[] d : directory) {
                if (q.length() > 0 && d[0].toLowerCase().indexOf(q) >= 0 && matches++ < max) {
                    found.add(contactOf(d));
                }
            }
            ConnectorSettings answer = new ConnectorSettings();
            answer.put(FOUND, found);
            answer.put(MORE, matches > max ? Boolean.TRUE : Boolean.FALSE);
            reply(h, (byte) 0, answer);
        }

        private ConnectorSettings contactOf(String[] d) {
            ConnectorSettings c = new ConnectorSettings();
            c.put(0, pair(new ConnectorSettings(), d[0]));
            ConnectorSettings names = new ConnectorSettings();
            int space = d[0].lastIndexOf(' ');
            names.put(0, space < 0 ? d[0] : d[0].substring(space + 1));
            names.put(1, space < 0 ? "" : d[0].substring(0, space));
            c.put(1, pair(new ConnectorSettings(), names));
            c.put(5, pair(new ConnectorSettings(), d[1]));
            ConnectorSettings phoneProps = new ConnectorSettings();
            ObjectSet types = new ObjectSet();
            types.add(d[2].startsWith("07") ? "CELL" : "WORK"); // Swedish mobile numbers start with 07
            phoneProps.put(0, types);
            c.put(4, pair(phoneProps, d[2]));
            return c;
        }

        private ObjectSet pair(ConnectorSettings props, Object value) {
            ObjectSet p = new ObjectSet();
            p.add(props);
            p.add(value);
            return p;
        }

        // -------------------------------------------------------------- chunks

        private void chunk(PacketHeader h, ConnectorSettings bag) throws IOException {
            Account a = accountOf(h.getAccount());
            Item item = a == null ? null : a.store(h.getService()).get(relayId(a, h.getService(), bag.getInt(ItemChange.ITEM_ID, -1)));
            if (h.getMethod() == RequestHandlerBase.PUT_CHUNK && a != null) {
                upload(h, a, bag);
                return;
            }
            if (h.getMethod() != RequestHandlerBase.GET_CHUNK) {
                reply(h, a == null ? UNKNOWN : 0, null);
                return;
            }
            if (item == null) {
                reply(h, UNKNOWN, null);
                return;
            }
            byte[] all = item.files.get(bag.getString(1051665, ""));
            if (all == null) {
                all = item.data.getBytes(RequestHandlerBase.K_DATA);
            }
            if (all == null) {
                all = bodyBytes(item.body);
            }
            int offset = Math.min(bag.getInt(RequestHandlerBase.K_OFFSET, 0), all.length);
            int length = Math.min(bag.getInt(RequestHandlerBase.K_LENGTH, all.length), all.length - offset);
            byte[] part = new byte[length];
            System.arraycopy(all, offset, part, 0, length);
            ConnectorSettings answer = new ConnectorSettings();
            answer.put(RequestHandlerBase.K_DATA, part);
            answer.put(RequestHandlerBase.K_TOTAL, new Integer(all.length));
            reply(h, (byte) 0, answer);
        }

        /**
         * A chunk of a file attached on the phone to an outbox mail (it may come before the mail's content): kept at
         * its offset; a mail whose content came and whose files are all up is sent.
         */
        private void upload(PacketHeader h, Account a, ConnectorSettings bag) throws IOException {
            int id = relayId(a, MAIL, bag.getInt(ItemChange.ITEM_ID, -1));
            String key = id + "/" + bag.getString(1051665, "");
            byte[] data = bag.getBytes(RequestHandlerBase.K_DATA);
            int offset = bag.getInt(RequestHandlerBase.K_OFFSET, 0);
            synchronized (a) {
                byte[] had = a.uploads.get(key);
                byte[] all = new byte[Math.max(had == null ? 0 : had.length, offset + data.length)];
                if (had != null) {
                    System.arraycopy(had, 0, all, 0, had.length);
                }
                System.arraycopy(data, 0, all, offset, data.length);
                a.uploads.put(key, all);
            }
            reply(h, (byte) 0, null);
            post(h.getAccount(), a, new Integer(id));
        }

        /** Sends an outbox mail whose content came once its files are up, and lets its package's results go out. */
        private boolean post(byte account, Account a, Integer id) throws IOException {
            Item mail;
            Map<String, byte[]> files;
            synchronized (a) {
                mail = a.store(MAIL).get(id);
                files = mail == null || !a.waiting.contains(id) ? null : a.uploaded(mail);
                if (files == null) {
                    return false;
                }
                a.waiting.remove(id);
                mail.parent = SENT; // a full sync or another device finds it in Skickade, read
                mail.data.put(UNREAD, Boolean.FALSE);
            }
            deliver(a, mail, files);
            release(account, MAIL, id);
            return true;
        }

        // -------------------------------------------------------------- sync packages

        private void content(PacketHeader h, byte[] body) throws IOException {
            Account a = accountOf(h.getAccount());
            short content = h.getService();
            SyncPackage pkg = new SyncPackage(null, (short) 0, 0, 0);
            if (a == null || Result.isError(pkg.read(new ByteArrayInputStream(body)))) {
                log("content packet dropped: " + h);
                return;
            }
            switch (pkg.getType()) {
                case 3: // a full sync request: the client has emptied its store and gets all of it, in the relay's ids
                    known(a, content).clear();
                    numbers(a, content).clear();
                case 8:
                    sendLacking(h.getAccount(), a, content);
                    break;
                case 5: {
                    Object[] mine = sent.remove(new Integer(h.getToken()));
                    ObjectSet results = pkg.getResponses();
                    for (int i = 0; i < results.size(); i++) {
                        SyncItemSetting r = (SyncItemSetting) results.get(i);
                        Item item = a.store(content).get(relayId(a, content, r.getItemId()));
                        if (Result.isSuccess(r.getSyncResult()) && item != null) {
                            known(a, content).computeIfAbsent(new Integer(item.id), k -> new short[2])[0] = r.getRevision();
                        }
                    }
                    log("results for package " + h.getToken() + (mine == null ? " (unknown)" : "") + ": " + results.size());
                    break;
                }
                case 2:
                case 7:
                    takeChanges(h, a, content, pkg);
                    break;
                default:
                    log("package type " + pkg.getType() + " ignored");
                    break;
            }
        }

        /** Sends the client the items of the content it does not hold yet (or holds in an older version). */
        private void sendLacking(byte account, Account a, short content) throws IOException {
            Map<Integer, short[]> known = known(a, content);
            int token = nextToken++;
            SyncPackage pkg = new SyncPackage(null, (short) 2, 3, 0);
            List<Item> items = new ArrayList<Item>();
            synchronized (a) {
                for (Iterator<Item> it = a.store(content).values().iterator(); it.hasNext();) {
                    Item item = it.next();
                    short[] held = known.get(new Integer(item.id));
                    // an add whose content has not come yet, or a mail still in the outbox, is not sent
                    if ((held == null || held[0] < item.rc) && !item.data.isEmpty() && !(content == MAIL && item.parent == OUTBOX)) {
                        ItemChange c = new ItemChange(item.parent, number(a, content, item.id), held == null ? 0 : held[1], item.rc, (short) 101);
                        c.setOperation(held == null ? 1 : 2);
                        c.setData(entryOf(content, item));
                        pkg.addItem(c);
                        items.add(item);
                    }
                }
                // what another device deleted since this one was sent it
                for (Iterator<Map.Entry<Integer, short[]>> it = known.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Integer, short[]> held = it.next();
                    Item item = a.gone(content).get(held.getKey());
                    if (item != null) {
                        ItemChange c = new ItemChange(item.parent, number(a, content, item.id), held.getValue()[1], item.rc, (short) 101);
                        c.setOperation(3);
                        pkg.addItem(c);
                        items.add(item);
                        it.remove();
                    }
                }
            }
            if (items.isEmpty()) {
                return;
            }
            sent.put(new Integer(token), new Object[] { new Byte(account), new Short(content), items });
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            pkg.writeTo(b);
            write((byte) 0, account, content, (short) 2, token, (byte) 0, b.toByteArray());
            log("sent " + items.size() + " items of " + content + " to " + a.email);
        }

        /**
         * Keeps the client's changes and answers each with a result (not for a reply to a pending-change request,
         * type 7). Mail put in the outbox goes to its recipients; an outbox or calendar add without content is answered
         * with a pending-change request (operation 4), and the results of its package wait until the client has
         * answered every such request with the content (for a calendar item, or changed or removed it since).
         */
        private void takeChanges(PacketHeader h, Account a, short content, SyncPackage pkg) throws IOException {
            SyncPackage results = new SyncPackage(null, (short) 5, 3, 0);
            SyncPackage requests = new SyncPackage(null, (short) 2, 3, 0);
            List<Integer> awaited = new ArrayList<Integer>();
            ObjectSet changes = pkg.getItems();
            for (int i = 0; i < changes.size(); i++) {
                ItemChange c = (ItemChange) changes.get(i);
                Integer id = relayId(a, content, c.getItemId());
                Map<Integer, Item> store = a.store(content);
                Result r = Result.OK;
                synchronized (a) {
                    Item item = store.get(id);
                    switch (c.getOperation()) {
                        case 1:
                        case 2:
                        case 5:
                            if (item == null) {
                                item = new Item(id, c.getParentId(), new ConnectorSettings());
                                store.put(id, item);
                            } else if (c.getOperation() != 5) { // not the content of an add, which no device holds yet
                                item.rc++; // the account's other devices hold an older version now
                            }
                            if (c.getData() != null && content == MAIL && c.getOperation() == 2) {
                                // a mail's change (a read mark) names only what changed
                                for (int k = 0; k < c.getData().size(); k++) {
                                    item.data.put(c.getData().keyAt(k), c.getData().valueAt(k));
                                }
                            } else if (c.getData() != null) {
                                item.data = new ConnectorSettings(c.getData());
                                if (item.data.getString(BODY, null) != null) {
                                    item.body = item.data.getString(BODY, "");
                                }
                            }
                            known(a, content).put(id, new short[] { item.rc, c.getRemoteLcc() });
                            boolean outbox = content == MAIL && item.parent == OUTBOX;
                            if ((outbox || content == CALENDAR) && c.getOperation() != 2 && c.getData() == null) {
                                awaited.add(id);
                                ItemChange ask = new ItemChange(item.parent, c.getItemId(), c.getRemoteLcc(), item.rc,
                                        c.getItemKind());
                                ask.setOperation(4);
                                requests.addItem(ask);
                            } else if (outbox && c.getOperation() != 2) {
                                a.waiting.add(id);
                                if (!post(h.getAccount(), a, id)) {
                                    awaited.add(id);
                                }
                            } else if (content == CALENDAR) {
                                release(h.getAccount(), content, id);
                            }
                            break;
                        case 3:
                        case 6:
                            release(h.getAccount(), content, id);
                            // a prune only drops the item from this device: the relay and the other devices keep it
                            if (c.getOperation() == 3 && store.remove(id) != null) {
                                item.rc++;
                                a.gone(content).put(id, item);
                                known(a, content).remove(id);
                            }
                            break;
                        default:
                            r = Result.INVALID;
                            break;
                    }
                }
                SyncItemSetting s = new SyncItemSetting(r);
                s.setItemId(c.getItemId());
                s.put(ItemChange.PARENT_ID, new Integer(c.getParentId()));
                s.setRevision(c.getRevision());
                s.setLcc(c.getRemoteLcc());
                s.setKind(c.getItemKind());
                results.addItem(s);
            }
            if (pkg.getType() == 2 && awaited.isEmpty()) {
                sendResults(h.getAccount(), content, h.getToken(), results);
            } else if (pkg.getType() == 2) {
                Object[] entry = new Object[] { results, new Integer(h.getToken()), awaited };
                for (int i = 0; i < awaited.size(); i++) {
                    held.put(h.getAccount() + "/" + content + "/" + awaited.get(i), entry);
                }
            }
            if (!requests.getItems().isEmpty()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                requests.writeTo(b);
                write((byte) 0, h.getAccount(), content, (short) 2, nextToken++, (byte) 0, b.toByteArray());
            }
            log("took " + changes.size() + " changes of " + content + " from " + a.email);
            tell(a, this);
        }

        private void sendResults(byte account, short content, int token, SyncPackage results) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            results.writeTo(b);
            write((byte) 0, account, content, (short) 5, token, (byte) 0, b.toByteArray());
        }

        /** The content of a held item came: once none of its package is awaited, the package's results go out. */
        private void release(byte account, short content, Integer id) throws IOException {
            Object[] entry = held.remove(account + "/" + content + "/" + id);
            if (entry != null) {
                List<?> awaited = (List<?>) entry[2];
                awaited.remove(id);
                if (awaited.isEmpty()) {
                    sendResults(account, content, ((Integer) entry[1]).intValue(), (SyncPackage) entry[0]);
                }
            }
        }

        /** Each To, Cc (TO + 1) and Bcc (TO + 2) recipient gets the mail, with its files (see uploaded). */
        private void deliver(Account from, Item mail, Map<String, byte[]> files) {
            for (int key = TO; key <= TO + 2; key++) {
                Object to = mail.data.get(key);
                if (!(to instanceof Vector)) {
                    continue;
                }
                Vector<?> list = (Vector<?>) to;
                for (int i = 0; i < list.size(); i++) {
                    String address = ((ConnectorSettings) list.elementAt(i)).getString(2, "");
                    addMail(address, from.email, from.name, mail.data.getString(SUBJECT, ""), mail.body, files);
                }
            }
        }
    }
}
