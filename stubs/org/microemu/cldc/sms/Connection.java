/*
 * Stand-in for the JSR-120 "sms" protocol under MicroEmulator (which looks up org.microemu.cldc.<scheme>.Connection
 * for Connector.open). No phone network here: an SMS travels over a loopback TCP socket.
 *   sms://:PORT          server: listens on 127.0.0.1:PORT, receive() returns each incoming text message.
 *   sms://NUMBER:PORT    sends to 127.0.0.1:PORT.
 *   sms://NUMBER         sends to 127.0.0.1:<system property sms.gateway>; IOException when it is not set.
 * Wire format of one message (one TCP connection per message): DataOutput writeUTF(sender) then writeUTF(text).
 * Anything (the relay stand-in, a test) can trigger the client by sending that to the port the client listens on.
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        String target = name.startsWith("sms://") ? name.substring(6) : name;
        int colon = target.lastIndexOf(':');
        String number = colon < 0 ? target : target.substring(0, colon);
        int port;
        if (colon >= 0) {
            port = Integer.parseInt(target.substring(colon + 1));
        } else {
            String gateway = System.getProperty("sms.gateway");
            if (gateway == null)
                throw new IOException("no SMS gateway for " + name);
            port = Integer.parseInt(gateway);
        }
        return new Sms(number, port);
    }

    static final class Text implements TextMessage {
        private String text;

        public String getPayloadText() { return text; }

        public void setPayloadText(String text) { this.text = text; }
    }

    static final class Sms implements MessageConnection {
        private final int port;
        private ServerSocket server;

        Sms(String number, int port) throws IOException {
            this.port = port;
            if (number.length() == 0)
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type))
                throw new IllegalArgumentException(type);
            return new Text();
        }

        /**
         * A server connection refuses to send here; under JSR-120 it sends to the address set on
         * the message.
         */
        public void send(Message message) throws IOException {
            if (server != null)
                throw new IOException("server connection cannot send");
            Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
            try {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeUTF(System.getProperty("sms.sender", ""));
                String text = ((TextMessage) message).getPayloadText();
                out.writeUTF(text == null ? "" : text);
                out.flush();
            } finally {
                s.close();
            }
        }

        public Message receive() throws IOException {
            if (server == null)
                throw new IOException("client connection cannot receive");
            Socket s = server.accept();
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readUTF(); // the sender's number
                Text t = new Text();
                t.setPayloadText(in.readUTF());
                return t;
            } finally {
                s.close();
            }
        }

        public void close() throws IOException {
            if (server != null)
                server.close();
        }
    }
}
