/*
 * Holds settings as DateRequest entries, each found by its setting key, together with optional
 * numeric limits and the ScreenHost listeners that are told of every change. A change made on the
 * device goes through setValue, which replaces the entry, queues it in changed and, when last is
 * true, saves the whole ordered list. commit groups the queued entries by content into
 * AccountStore nodes for a SETTING_SYNC task. That task calls sync once per content to send the
 * entries over the attached connection and to unqueue them once the send succeeds. describeItem
 * and load take values from outside without queuing them, and an account store falls back to
 * DefaultSettings for any content-0 entry it lacks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings as DateRequest entries keyed by (content, context, property), with their limits and the
 * screens listening for changes. An account's store keeps its entries in store (9, account id) and
 * sends changed entries to the server with the SETTING_SYNC task; DefaultSettings holds the general ones.
 */
public class SettingsStore implements Streamable {
    public Account account;
    public RequestTarget address;

    /**
     * Maps each setting to its current DateRequest. Lookups pass a Z7Setting, so finding an entry
     * depends on how the key types compare with equals and hashCode.
     */
    private final Hashtable entries = new Hashtable();
    /**
     * Holds the entries in insertion order. This is the list that flush saves, writeTo writes and
     * asString prints, and replace keeps a replaced entry at its old position in it.
     */
    private final Vector order = new Vector();
    /**
     * Holds the SettingLimits of each setting for validate to check; reset can clear them.
     */
    private final Hashtable limits = new Hashtable();
    private final Vector listeners = new Vector();
    /**
     * Holds one AccountStore per content, created by getStore on first use, so commit hands the
     * task the same node every time.
     */
    private final Hashtable nodes = new Hashtable();
    /**
     * Holds the entries changed on the device and not yet sent, each setting at most once, oldest
     * change first. sync removes the entries the server accepted.
     */
    private final Vector changed = new Vector();
    /**
     * Set by attach and cleared by shutdown; sync sends nothing while it is null.
     */
    private ConnectionManager connection;
    /**
     * Set when a device change is queued. It is cleared by reset, or by sync once changed is
     * empty.
     */
    private boolean dirty;
    /**
     * While this is true, commit sends nothing; setSuspended(false) then commits whatever changes
     * piled up.
     */
    private boolean suspended;

    protected SettingsStore() {
    }

    public SettingsStore(Account account, RequestTarget address) {
        this.account = account;
        this.address = address;
        // The defaults are added first, so the stored entries loaded next replace them, and a
        // setting that was never stored keeps its default.
        addAccountDefaults();
        try {
            Vector stored = (Vector) RecordStore.read(9, account.accountId, 1);
            for (int i = 0; stored != null && i < stored.size(); i++) {
                DateRequest r = (DateRequest) stored.elementAt(i);
                load(r);
            }
        } catch (Exception e) {
            // A missing or unreadable record leaves only the defaults in place; the exception is
            // just logged.
            Logger.notice("No stored settings for account " + account.accountId, e);
        }
    }

    /** The entries an account has before the server sends its own; flag 64 as in DefaultSettings. */
    private void addAccountDefaults() {
        // Each default goes through addField, which appends to order only when the key is not
        // present yet.
        addField(new DateRequest((short) 256, 0, 1, new Integer(7), (short) 64));
        addField(new DateRequest((short) 256, 0, 4, new Integer(1), (short) 64));
        addField(new DateRequest((short) 256, 0, 6, "", (short) 64));
        addField(new DateRequest((short) 256, 0, 7, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 256, 0, 11, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 256, 0, 12, new ObjectSet(), (short) 64));
        addField(new DateRequest((short) 256, 0, -3, "", (short) 64));
        addField(new DateRequest((short) 256, 0, 2, new Integer(5), (short) 64));
        addField(new DateRequest((short) 256, 0, -1, new Integer(7), (short) 64));
        addField(new DateRequest((short) 257, 0, 1, new Integer(1), (short) 64));
        addField(new DateRequest((short) 257, 0, -1, BoolValues.FALSE, (short) 64));
        addField(new DateRequest((short) 257, 0, -2, DayOptions.DEFAULT, (short) 64));
        addField(new DateRequest((short) 257, 0, -3, new Integer(8), (short) 64));
        addField(new DateRequest((short) 257, 0, -10001, BoolValues.FALSE, (short) 64));
    }

    /** The value of a general setting, as the ruling account's store (where the settings screen saves it) has it. */
    public static Object get(Z7Setting setting) {
        // The general DefaultSettings instance answers when there is no settings registry, when
        // this call returns no account, or when the account has no serviceHandler.
        Account a = AccountManager.settings == null ? null : AccountManager.getServiceManager();
        return a != null && a.serviceHandler != null ? a.serviceHandler.getValue(setting)
                : DefaultSettings.getInstance().getValue(setting);
    }

    public static Object get(short content, int context, int property) {
        return get(new Z7Setting(content, context, property));
    }

    public void attach(String name, ConnectionManager cm) {
        Logger.notice("Settings " + name + " attached for account " + (account != null ? account.accountId : 0));
        connection = cm;
    }

    public void addListener(ScreenHost host) {
        // A host is registered only once, so it is never told of the same change twice.
        if (!listeners.contains(host)) {
            listeners.addElement(host);
        }
    }

    public void removeListener(ScreenHost host) {
        listeners.removeElement(host);
    }

    protected final void addField(DateRequest field) {
        // Hashtable.put returns the previous entry for an equal key, so order grows only when the
        // setting is new.
        if (entries.put(field, field) == null) {
            order.addElement(field);
        }
    }

    /** An account store's missing content-0 entries are the general ones. */
    public synchronized DateRequest getEntry(Z7Setting setting) {
        DateRequest r = (DateRequest) entries.get(setting);
        // The instanceof test stops DefaultSettings from asking itself again, which would recurse
        // without end.
        if (r == null && setting.content == 0 && !(this instanceof DefaultSettings)) {
            return DefaultSettings.getInstance().getEntry(setting);
        }
        return r;
    }

    public Object getValue(Z7Setting setting) {
        DateRequest r = getEntry(setting);
        return r != null ? r.value : null;
    }

    public Object getValue(short content, int context, int property) {
        return getValue(new Z7Setting(content, context, property));
    }

    public SettingLimits getLimits(Z7Setting setting) {
        return (SettingLimits) limits.get(setting);
    }

    /**
     * The check works only when both the value and a limit are integral. For example, an upper
     * limit of 10 with a value of 12 gives TOO_HIGH, and a lower limit of 1 with a value of 0
     * gives TOO_LOW. The upper limit is checked first. A setting without limits, or a value such
     * as a String, passes as OK.
     */
    public Result validate(DateRequest request) {
        SettingLimits limit = getLimits(request);
        Long v = number(request.value);
        if (limit == null || v == null) {
            return Result.OK;
        }
        Long hi = number(limit.upperLimit), lo = number(limit.lowerLimit);
        if (hi != null && v.longValue() > hi.longValue()) {
            return Result.TOO_HIGH;
        }
        if (lo != null && v.longValue() < lo.longValue()) {
            return Result.TOO_LOW;
        }
        return Result.OK;
    }

    private static Long number(Object o) {
        // Widens Long, Integer, Short and Byte to Long, so an Integer value can be compared with a
        // Short limit; any other type gives null.
        return o instanceof Long ? (Long) o : o instanceof Integer ? new Long(((Integer) o).longValue())
                : o instanceof Short ? new Long(((Short) o).shortValue())
                : o instanceof Byte ? new Long(((Byte) o).byteValue()) : null;
    }

    /** A setting changed on the device: it is kept, marked for the next commit and, when last, saved. */
    public void setValue(DateRequest request, boolean last) {
        DateRequest old;
        DateRequest entry;
        synchronized (this) {
            // For a content-0 setting that the account does not hold, this returns the
            // DefaultSettings entry, and its flags are then carried into the account's own new
            // entry.
            old = getEntry(request);
            if (old == null || !same(old.value, request.value)) {
                // The new entry keeps the flags the setting already had, and uses the request's
                // flags only for a setting not known yet. An equal value changes nothing and
                // notifies no one.
                entry = new DateRequest(request.content, request.context, request.property, request.value,
                        old != null ? old.flags : request.flags);
                replace(entry);
                // Removing and then adding the entry moves the setting to the end, so changed
                // holds it once and holds its latest entry.
                changed.removeElement(entry);
                changed.addElement(entry);
                dirty = true;
            } else {
                entry = null;
            }
        }
        // Listeners are called after the lock is released, so a listener that reads this store
        // does not run while the store's monitor is held.
        if (entry != null) {
            onFlagChanged(entry, old);
        }
        if (last) {
            // This saves the whole ordered list. A caller that sets several values can pass last
            // only on the final one, so the list is saved once.
            flush();
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private synchronized void replace(DateRequest entry) {
        DateRequest old = (DateRequest) entries.put(entry, entry);
        if (old != null) {
            // A replaced setting keeps its place in order, so the saved list keeps a stable order.
            order.setElementAt(entry, order.indexOf(old));
        } else {
            order.addElement(entry);
        }
    }

    /** The value and flags of a setting, as DefaultSettings' callers read them. */
    public synchronized Result describeFields(Z7Setting flag, Object[] values, short[] valueTypes) {
        // The results come back through the one-element arrays that the caller supplies. NOT_FOUND
        // leaves both arrays untouched.
        DateRequest r = getEntry(flag);
        if (r == null) {
            return Result.NOT_FOUND;
        }
        values[0] = r.value;
        valueTypes[0] = r.flags;
        return Result.OK;
    }

    /** A setting's value and flags set from outside (server, stored copy, old settings). */
    public Result describeItem(Z7Setting flag, Object value, short valueType) {
        // isVisible lets a subclass refuse settings; the base class accepts any non-null one.
        if (!isVisible(flag)) {
            return Result.NOT_APPLICABLE;
        }
        DateRequest old = getEntry(flag);
        DateRequest entry = new DateRequest(flag.content, flag.context, flag.property, value, valueType);
        // The entry is replaced even when nothing differs, but listeners hear only of a new
        // setting or of a changed value or flags. The entry is not queued, so none of this goes
        // back to the server.
        replace(entry);
        if (old == null || !same(old.value, value) || old.flags != valueType) {
            onFlagChanged(entry, old);
        }
        return Result.OK;
    }

    /** A stored entry taken over without telling anyone. */
    private void load(DateRequest r) {
        // Stored entries, including the ones readFrom reads, pass through the same isVisible
        // filter as values set from outside.
        if (isVisible(r)) {
            replace(r);
        }
    }

    protected boolean isVisible(Z7Setting field) {
        return field != null;
    }

    protected void onFlagChanged(Z7Setting changed, Z7Setting old) {
        // Listeners are copied under the vector's lock and then called from the copy, so a
        // listener that adds or removes listeners during the call does not upset the loop.
        Object[] hosts;
        synchronized (listeners) {
            hosts = new Object[listeners.size()];
            listeners.copyInto(hosts);
        }
        for (int i = 0; i < hosts.length; i++) {
            ((ScreenHost) hosts[i]).onSettingChanged(old, changed);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        // Resuming commits the changes queued while the store was suspended, because commit
        // returns early while suspended is true.
        if (!suspended) {
            commit();
        }
    }

    /** Records and saves whether a service (content) is switched on; it goes to the server with the next commit. */
    public void setServiceValue(short content, byte state) {
        // The state is stored like any device change, so it is queued, saved at once and sent with
        // the next commit.
        setValue(new DateRequest(content, 0, -10001, new Byte(state)), true);
    }

    public AccountStore getStore(short content) {
        // Locks only nodes; commit calls this method while it already holds the store's lock.
        synchronized (nodes) {
            Short key = new Short(content);
            AccountStore node = (AccountStore) nodes.get(key);
            if (node == null) {
                node = new AccountStore(this, content);
                nodes.put(key, node);
            }
            return node;
        }
    }

    public void commit() {
        commit(false);
    }

    /** Sends the changed settings, one node per content; with force, also when nothing is marked. */
    public void commit(boolean force) {
        Vector send = new Vector();
        synchronized (this) {
            // Nothing goes out while the store is suspended. Without force, nothing goes out
            // either when no change is queued.
            if (suspended || (changed.isEmpty() && !force)) {
                return;
            }
            // Changes of the same content share one node. For example, three changed entries
            // across two contents give two nodes.
            for (int i = 0; i < changed.size(); i++) {
                AccountStore node = getStore(((DateRequest) changed.elementAt(i)).content);
                if (!send.contains(node)) {
                    send.addElement(node);
                }
            }
        }
        if (!send.isEmpty()) {
            // The task is submitted only after the store's lock has been released.
            TaskScheduler.submitSettingSync(send, true, 0);
        }
    }

    /** Sends the changed settings of one content to the server; they stay marked when that fails. */
    final Result sync(short content, Object token) {
        // This content's queued entries are copied under the lock, so the send below runs without
        // holding it.
        Vector values = new Vector();
        synchronized (this) {
            for (int i = 0; i < changed.size(); i++) {
                DateRequest r = (DateRequest) changed.elementAt(i);
                if (r.content == content) {
                    values.addElement(r);
                }
            }
        }
        if (values.isEmpty()) {
            return Result.OK;
        }
        // without a login on the open connection (state 1) the values stay marked: the login commits them
        if (connection == null || account == null || account.connectionState != 1) {
            return Result.NO_CONNECTION;
        }
        // The request body holds the content as a Short under key 1 and the vector of changed
        // entries under key 2.
        ConnectorSettings bag = new ConnectorSettings(2);
        bag.put(1, new Short(content));
        bag.put(2, values);
        Result r = connection.send((byte) account.accountId, token, address, bag);
        // The sent entries are unqueued only when the send succeeds; dirty clears once no queued
        // change of any content is left.
        if (Result.isSuccess(r)) {
            synchronized (this) {
                for (int i = 0; i < values.size(); i++) {
                    changed.removeElement(values.elementAt(i));
                }
                if (changed.isEmpty()) {
                    dirty = false;
                }
            }
        }
        return r;
    }

    public void flush() {
        persistSyncCounter();
    }

    /** Saves the values: an account's under its id; DefaultSettings saves itself under slot 8. */
    protected void persistSyncCounter() {
        // order is copied under the lock and written outside it, so the record store write does
        // not block setValue or describeItem.
        Vector stored;
        synchronized (this) {
            stored = new Vector(order.size());
            for (int i = 0; i < order.size(); i++) {
                stored.addElement(order.elementAt(i));
            }
        }
        try {
            // A StorageException is only logged, and the values then stay in memory only.
            RecordStore.write(9, account.accountId, 1, stored);
        } catch (StorageException e) {
            Logger.debug("Saving settings of account " + account.accountId + " failed", e);
        }
    }

    /** Drops the stored values (back to the account defaults), the limits and/or the listeners. */
    public synchronized void reset(boolean values, boolean limitsToo, boolean listenersToo) {
        // Resetting the values falls back to the account defaults with nothing queued, so a change
        // that was cleared is never sent later.
        if (values) {
            entries.clear();
            order.removeAllElements();
            changed.removeAllElements();
            dirty = false;
            addAccountDefaults();
        }
        if (limitsToo) {
            limits.clear();
        }
        if (listenersToo) {
            listeners.removeAllElements();
        }
    }

    /** Saves the settings and stops sending them. */
    public void shutdown() {
        // The settings are saved before the connection is dropped; after that, sync answers
        // NO_CONNECTION to any queued change.
        flush();
        connection = null;
    }

    public Result writeTo(OutputStream os) {
        DataOutputStream out = new DataOutputStream(os);
        try {
            synchronized (this) {
                // The format is an int count followed by each entry in order through StreamCodec,
                // which is the layout readFrom reads back.
                out.writeInt(order.size());
                for (int i = 0; i < order.size(); i++) {
                    StreamCodec.writeObject(out, order.elementAt(i));
                }
            }
            out.flush();
        } catch (IOException e) {
            return Result.WRITE_FAILED;
        }
        return Result.OK;
    }

    public Result readFrom(InputStream is) {
        DataInputStream in = new DataInputStream(is);
        try {
            // A count of zero or less reads nothing. The entries read are merged through load, so
            // entries not in the stream remain.
            for (int n = in.readInt(); n > 0; n--) {
                load((DateRequest) StreamCodec.readObject(in));
            }
        } catch (IOException e) {
            return Result.READ_FAILED;
        }
        return Result.OK;
    }

    public String asString() {
        return order.toString();
    }

    public boolean isEqualTo(Streamable other) {
        // Two stores are equal when their ordered entry lists print the same text, so the same
        // entries in a different order count as different.
        return other instanceof SettingsStore && asString().equals(other.asString());
    }
}
