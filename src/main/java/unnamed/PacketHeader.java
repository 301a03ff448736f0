/*
 * Parses and writes the fixed packet header. The array constructor reads big-endian fields at
 * fixed offsets from off, and the other constructor takes the fields directly. writeTo emits the
 * same layout with version 1 and a zero reserved short. Getters expose the fields, and
 * getSessionKey keys sessions by the token.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 23-byte header that follows the 7A 37 magic of a packet (big-endian): version, flags, account,
 * service, method, token, session, status, priority, a reserved short and the body length.
 */
public final class PacketHeader {

    public static final short MAGIC = 0x7A37;
    public static final short PING = (short) 0xDADA;
    private static final byte VERSION = 1;

    private byte flags;
    private byte account;
    private short service;
    private short method;
    private int token;
    private int session;
    private byte status;
    private byte priority;
    private int bodyLength;

    /**
     * off+0 holds the version and is skipped, as are off+17 and off+18, the reserved short; buf
     * must hold at least off+23 bytes.
     */
    public PacketHeader(byte[] buf, int off) {
        flags = buf[off + 1];
        account = buf[off + 2];
        service = (short) readInt(buf, off + 3, 2);
        method = (short) readInt(buf, off + 5, 2);
        token = readInt(buf, off + 7, 4);
        session = readInt(buf, off + 11, 4);
        status = buf[off + 15];
        priority = buf[off + 16];
        bodyLength = readInt(buf, off + 19, 4);
    }

    public PacketHeader(byte flags, byte account, short service, short method, int token, int session, byte status,
            byte priority, int bodyLength) {
        this.flags = flags;
        this.account = account;
        this.service = service;
        this.method = method;
        this.token = token;
        this.session = session;
        this.status = status;
        this.priority = priority;
        this.bodyLength = bodyLength;
    }

    /**
     * Assembles len bytes big-endian, so the bytes 0x01 0x02 give 0x0102 = 258. Masking with 0xFF
     * keeps negative bytes from sign-extending, but with len 4 the result can still be negative.
     */
    private static int readInt(byte[] buf, int off, int len) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (buf[off + i] & 0xFF);
        }
        return v;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(VERSION);
        out.writeByte(flags);
        out.writeByte(account);
        out.writeShort(service);
        out.writeShort(method);
        out.writeInt(token);
        out.writeInt(session);
        out.writeByte(status);
        out.writeByte(priority);
        // Reserved short, always written as zero and skipped when parsing.
        out.writeShort(0);
        out.writeInt(bodyLength);
    }

    public byte getFlags() {
        return flags;
    }

    public byte getAccount() {
        return account;
    }

    public short getService() {
        return service;
    }

    public short getMethod() {
        return method;
    }

    public int getToken() {
        return token;
    }


    public byte getStatus() {
        return status;
    }


    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * The token, boxed, serves as the session key, not the session field.
     */
    public Object getSessionKey() {
        return new Integer(token);
    }

    public String toString() {
        return "PacketHeader[flags=" + flags + ",account=" + account + ",service=" + service + ",method=" + method
                + ",token=" + token + ",session=" + session + ",status=" + status + ",length=" + bodyLength + "]";
    }
}
