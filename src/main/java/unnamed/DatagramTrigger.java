package unnamed;

import java.io.IOException;

import javax.microedition.io.DatagramConnection;

/** Listens for push datagrams on datagram://:port; each one starts a mail check of every account. */
final class DatagramTrigger extends SmsTrigger {

    DatagramTrigger(AccountManager context, int port) {
        super(context, port);
    }

    protected String url() {
        return "datagram://:" + port;
    }

    protected void receive() throws IOException {
        DatagramConnection dc = (DatagramConnection) connection;
        // Reads one datagram into a buffer of the connection's maximum length; only its arrival
        // matters, its contents are never read.
        dc.receive(dc.newDatagram(dc.getMaximumLength()));
    }
}
