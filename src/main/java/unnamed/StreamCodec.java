/*
 * Converts objects to and from a tagged binary form. SettingsStore, for example, writes its
 * entries with it. Each value starts with a one-byte tag followed by its payload, and containers
 * recurse through writeObject and readObject. Vectors, ConnectorSettings, keys, settings and other
 * Streamable objects also carry their class name, which readObject turns back into an instance
 * through create before filling it. encode and deserialize apply the two methods to whole byte
 * arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes and reads self-describing objects: a type tag, for classes of the application also the
 * class name, then the payload. Classes other than the value types are re-created through their
 * public no-arg constructor.
 */
public final class StreamCodec {
    /**
     * Tag values are written into stored data, so changing one makes earlier records read as
     * another type or fail with an unknown tag.
     */
    private static final byte NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, SHORT = 4, BYTE = 5, BOOLEAN = 6,
            CHAR = 7, DATE = 8, BYTES = 9, INTS = 10, STRINGS = 11, ARRAY = 12, VECTOR = 13, TABLE = 14,
            SETTINGS = 15, CHANGE = 16, KEY = 17, SETTING = 18, REQUEST = 19, STREAMABLE = 20, ACCOUNT = 21,
            TARGET = 22;

    private StreamCodec() {
    }

    public static byte[] encode(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        writeObject(dos, o);
        dos.flush();
        return bos.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException {
        return readObject(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Writes an int byte count followed by the UTF-8 bytes, and null as the count -1. For example,
     * "ab" becomes 00 00 00 02 61 62.
     */
    public static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    public static String readString(DataInputStream in) throws IOException {
        return readLimitedString(in, Integer.MAX_VALUE);
    }

    /**
     * Any negative count reads as null. The limit is checked only after the bytes have been read
     * and decoded, and it counts chars, not bytes. For example, with maxChars 3, a 4-byte string
     * of two 2-byte characters passes.
     */
    public static String readLimitedString(DataInputStream in, int maxChars) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        String s = new String(b, "UTF-8");
        if (s.length() > maxChars) {
            throw new IOException("string longer than " + maxChars);
        }
        return s;
    }

    /**
     * The order of the instanceof tests matters. String[] is tested before Object[], and
     * DateRequest, which SettingsStore passes where a Z7Setting is expected, is tested before
     * Z7Setting. Streamable comes last, so a class with its own branch keeps its own format.
     */
    public static void writeObject(DataOutputStream out, Object o) throws IOException {
        if (o == null) {
            out.writeByte(NULL);
        } else if (o instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) o);
        } else if (o instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) o).intValue());
        } else if (o instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long) o).longValue());
        } else if (o instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort(((Short) o).shortValue());
        } else if (o instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte(((Byte) o).byteValue());
        } else if (o instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) o).booleanValue());
        } else if (o instanceof Character) {
            out.writeByte(CHAR);
            out.writeChar(((Character) o).charValue());
        } else if (o instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) o).getTime());
        } else if (o instanceof byte[]) {
            // Byte and int arrays store an int length followed by their elements.
            byte[] b = (byte[]) o;
            out.writeByte(BYTES);
            out.writeInt(b.length);
            out.write(b);
        } else if (o instanceof int[]) {
            int[] a = (int[]) o;
            out.writeByte(INTS);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else if (o instanceof String[]) {
            String[] a = (String[]) o;
            out.writeByte(STRINGS);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeString(out, a[i]);
            }
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            out.writeByte(ARRAY);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeObject(out, a[i]);
            }
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            out.writeByte(VECTOR);
            // The class name is stored so that a Vector subclass comes back as that class; the
            // class needs a public no-arg constructor.
            out.writeUTF(o.getClass().getName());
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                writeObject(out, v.elementAt(i));
            }
        } else if (o instanceof Hashtable) {
            // Entries follow the table's key enumeration, so two equal tables may give different
            // bytes. Reading always returns a plain Hashtable.
            Hashtable t = (Hashtable) o;
            out.writeByte(TABLE);
            out.writeInt(t.size());
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                writeObject(out, k);
                writeObject(out, t.get(k));
            }
        } else if (o instanceof ConnectorSettings) {
            ConnectorSettings c = (ConnectorSettings) o;
            out.writeByte(SETTINGS);
            // Keys are written as ints and values as objects. The class name lets a subclass come
            // back as that class.
            out.writeUTF(o.getClass().getName());
            out.writeInt(c.size());
            for (int i = 0; i < c.size(); i++) {
                out.writeInt(c.keyAt(i));
                writeObject(out, c.valueAt(i));
            }
        } else if (o instanceof PendingChange) {
            // A chain of changes is written nested through getNext, one recursion level per link,
            // and it ends with a NULL tag.
            PendingChange p = (PendingChange) o;
            out.writeByte(CHANGE);
            out.writeInt(p.getSequence());
            out.writeInt(p.getRevision());
            writeObject(out, p.getKey());
            writeObject(out, p.getValue());
            out.writeShort(p.getMask());
            out.writeShort(p.getLcc());
            out.writeShort(p.getRcc());
            out.writeShort(p.getStatus());
            writeObject(out, p.getNext());
        } else if (o instanceof Account) {
            // writeAccount and readAccount must handle the same fields in the same order with the
            // same types. A field added on one side only shifts every later field.
            out.writeByte(ACCOUNT);
            writeAccount(out, (Account) o);
        } else if (o instanceof RequestTarget) {
            // The RequestTarget constructor in readObject reads these three values back in this
            // order.
            RequestTarget t = (RequestTarget) o;
            out.writeByte(TARGET);
            out.writeInt(t.getUserId());
            out.writeInt(t.getEndpointId());
            out.writeByte(t.getPushCaps());
        } else if (o instanceof ItemKey) {
            out.writeByte(KEY);
            out.writeUTF(o.getClass().getName());
            ((ItemKey) o).serialize(out);
        } else if (o instanceof DateRequest) {
            DateRequest r = (DateRequest) o;
            out.writeByte(REQUEST);
            out.writeShort(r.content);
            out.writeInt(r.context);
            out.writeInt(r.property);
            writeObject(out, r.value);
            out.writeShort(r.flags);
        } else if (o instanceof Z7Setting) {
            out.writeByte(SETTING);
            out.writeUTF(o.getClass().getName());
            // check turns a Result that is not a success into an IOException.
            check(((Z7Setting) o).writeTo(out), o);
        } else if (o instanceof Streamable) {
            out.writeByte(STREAMABLE);
            out.writeUTF(o.getClass().getName());
            check(((Streamable) o).writeTo(out), o);
        } else {
            // Any other type fails. Bytes already written, for example by an enclosing container,
            // stay in the stream.
            throw new IOException("cannot store " + o.getClass().getName());
        }
    }

    private static void writeAccount(DataOutputStream out, Account a) throws IOException {
        writeString(out, a.accountName);
        out.writeInt(a.accountId);
        out.writeByte(a.accountStatus);
        out.writeBoolean(a.enabled);
        out.writeInt(a.connectionId);
        writeObject(out, a.address);
        writeString(out, a.email);
        writeString(out, a.username);
        writeString(out, a.password);
        writeString(out, a.signature);
        writeString(out, a.language);
        writeString(out, a.description);
        out.writeLong(a.timestamp);
        out.writeInt(a.lastSyncId);
        out.writeInt(a.updateCount);
        out.writeBoolean(a.dirty);
        out.writeBoolean(a.locked);
        out.writeBoolean(a.hidden);
        out.writeInt(a.pollInterval);
        out.writeInt(a.mode);
        out.writeInt(a.syncWindow);
        out.writeInt(a.accountType);
        writeObject(out, a.accountSettings);
        writeObject(out, a.serviceValues);
        writeObject(out, a.settingValues);
    }

    private static Account readAccount(DataInputStream in) throws IOException {
        Account a = new Account(readString(in));
        a.accountId = in.readInt();
        a.accountStatus = in.readByte();
        a.enabled = in.readBoolean();
        a.connectionId = in.readInt();
        a.address = (RequestTarget) readObject(in);
        a.email = readString(in);
        a.username = readString(in);
        a.password = readString(in);
        a.signature = readString(in);
        a.language = readString(in);
        a.description = readString(in);
        a.timestamp = in.readLong();
        a.lastSyncId = in.readInt();
        a.updateCount = in.readInt();
        a.dirty = in.readBoolean();
        a.locked = in.readBoolean();
        a.hidden = in.readBoolean();
        a.pollInterval = in.readInt();
        a.mode = in.readInt();
        a.syncWindow = in.readInt();
        a.accountType = in.readInt();
        a.accountSettings = (ConnectorSettings) readObject(in);
        a.serviceValues = (ConnectorSettings) readObject(in);
        a.settingValues = (ConnectorSettings) readObject(in);
        return a;
    }

    private static void check(Result r, Object o) throws IOException {
        if (!Result.isSuccess(r)) {
            throw new IOException("stream error " + r + " for " + o.getClass().getName());
        }
    }

    /**
     * Uses Class.forName and newInstance, so the class needs a public no-arg constructor. Any
     * failure, such as a missing class, becomes an IOException.
     */
    private static Object create(String className) throws IOException {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IOException("cannot create " + className + ": " + e);
        }
    }

    public static Object readObject(DataInputStream in) throws IOException {
        // Each case reads exactly the layout that writeObject wrote for its tag.
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return readString(in);
            case INTEGER:
                return new Integer(in.readInt());
            case LONG:
                return new Long(in.readLong());
            case SHORT:
                return new Short(in.readShort());
            case BYTE:
                return new Byte(in.readByte());
            case BOOLEAN:
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case CHAR:
                return new Character(in.readChar());
            case DATE:
                return new Date(in.readLong());
            case BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case INTS: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case STRINGS: {
                String[] a = new String[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readString(in);
                }
                return a;
            }
            case ARRAY: {
                Object[] a = new Object[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readObject(in);
                }
                return a;
            }
            case VECTOR: {
                // The stored class is instantiated first and then filled with the elements.
                Vector v = (Vector) create(in.readUTF());
                for (int n = in.readInt(); n > 0; n--) {
                    v.addElement(readObject(in));
                }
                return v;
            }
            case TABLE: {
                Hashtable t = new Hashtable();
                for (int n = in.readInt(); n > 0; n--) {
                    Object k = readObject(in);
                    t.put(k, readObject(in));
                }
                return t;
            }
            case SETTINGS: {
                String name = in.readUTF();
                ConnectorSettings c;
                try {
                    c = (ConnectorSettings) create(name);
                } catch (IOException e) {
                    c = new ConnectorSettings();
                }
                for (int n = in.readInt(); n > 0; n--) {
                    int k = in.readInt();
                    c.put(k, readObject(in));
                }
                return c;
            }
            case CHANGE: {
                int sequence = in.readInt();
                int revision = in.readInt();
                ItemKey key = (ItemKey) readObject(in);
                ItemValue value = (ItemValue) readObject(in);
                // The mask goes to the constructor, lcc and rcc go through setters, and status
                // goes through addStatus. A null next is not set.
                PendingChange p = new PendingChange(sequence, revision, key, value, in.readShort());
                p.setLcc(in.readShort());
                p.setRcc(in.readShort());
                p.addStatus(in.readShort());
                PendingChange next = (PendingChange) readObject(in);
                if (next != null) {
                    p.setNext(next);
                }
                return p;
            }
            case ACCOUNT:
                return readAccount(in);
            case TARGET:
                // Java evaluates arguments left to right, so the user id, endpoint id and push
                // caps are read in the order they were written.
                return new RequestTarget(in.readInt(), in.readInt(), in.readByte());
            case KEY: {
                // The key class is created empty and then reads its own fields, matching what
                // serialize wrote.
                ItemKey k = (ItemKey) create(in.readUTF());
                k.deserialize(in);
                return k;
            }
            case REQUEST: {
                // The constructor arguments are also read left to right, as content, context and
                // property; the value and flags follow in the order they were written.
                DateRequest r = new DateRequest(in.readShort(), in.readInt(), in.readInt());
                r.value = readObject(in);
                r.flags = in.readShort();
                return r;
            }
            case SETTING: {
                Z7Setting s = (Z7Setting) create(in.readUTF());
                // A readFrom result that is not a success becomes an IOException.
                check(s.readFrom(in), s);
                return s;
            }
            case STREAMABLE: {
                Streamable s = (Streamable) create(in.readUTF());
                check(s.readFrom(in), s);
                return s;
            }
            default:
                // An unknown tag means the stream is out of step with the written layout, so
                // reading stops here.
                throw new IOException("unknown record tag " + tag);
        }
    }
}
