/*
 * Checks SocketClient.open against a loopback ServerSocket. A successful open gives data streams
 * that carry shorts both ways, high byte first, and an open to a port with no listener returns
 * false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketClientTest {

    @Test
    public void opensStreamsToTheRelay() throws Exception {
        // Port 0 picks a free port; the backlog of 1 is enough for the one connection.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            SocketClient client = new SocketClient();
            assertTrue(client.open("127.0.0.1:" + server.getLocalPort()));
            Socket peer = server.accept();
            // writeShort sends the high byte first, so the peer's first byte is 0xDA.
            client.output.writeShort(0xDADA);
            client.output.flush();
            assertEquals(0xDA, peer.getInputStream().read());
            peer.getOutputStream().write(new byte[] { 0x7A, 0x37 });
            // The bytes 0x7A and 0x37 read back as the short 0x7A37.
            assertEquals(0x7A37, client.input.readShort());
            peer.close();
        } finally {
            server.close();
        }
    }

    @Test
    public void reportsFailureWhenNothingListens() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = server.getLocalPort();
        // Closing the server frees the port, so nothing listens where the client connects.
        server.close();
        assertFalse(new SocketClient().open("127.0.0.1:" + port));
    }
}
