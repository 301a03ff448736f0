/*
 * Opens a TCP socket connection and its data streams, exposing them through package-visible
 * fields. open must succeed before input, output or getLocalAddress are useful. It returns false
 * when the connection or either stream cannot be opened.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketClient {

    SocketConnection socket;
    DataInputStream input;
    DataOutputStream output;

    /**
     * Open the socket connection
     *
     * @return success of the operation
     */
    public final boolean open(String uri) {
        long startTime = -1;
        try {
            //open the socket connection
            Logger.error("Opening socket");
            startTime = System.currentTimeMillis();
            // The third argument asks for timeout exceptions. Any Throwable here, not only
            // IOException, makes open return false.
            socket = (SocketConnection) Connector.open("socket://" + uri, Connector.READ_WRITE, true);
            Logger.error(" ...socket OK. Time to open (ms): " + (System.currentTimeMillis() - startTime));
        } catch (Throwable e) {
            Logger.verbose(" ...Failed to open socket, after (ms): " + (System.currentTimeMillis() - startTime), e);
            e.printStackTrace();
            return false;
        }

        try {
            //set socket options on the opened socket
            socket.setSocketOption(SocketConnection.LINGER, 5);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
        } catch (Exception e) {
            Logger.notice("Socket option fail",e);
        }


        try {
            // Progress lines use Logger.error, so they print whenever the level is at least 2.
            Logger.error("Opening I/O streams");
            //open inputstream from the socket
            input = ((InputConnection) socket).openDataInputStream();
            Logger.error(" ...input OK");
            //open outputstream from the socket
            output = ((OutputConnection) socket).openDataOutputStream();
            Logger.error(" ...output OK");
        } catch (IOException e) {
            Logger.debug("Socket stream opening fail",e);
            return false;
        }
        // Diagnostics only: a failure while reading options is printed and does not change the
        // result.
        if (socket != null) {
            try {
                Logger.info("KEEPALIVE " + socket.getSocketOption(SocketConnection.KEEPALIVE));
                Logger.info("LINGER " + socket.getSocketOption(SocketConnection.LINGER));
                Logger.info("SNDBUF " + socket.getSocketOption(SocketConnection.SNDBUF));
                Logger.info("RCVBUF " + socket.getSocketOption(SocketConnection.RCVBUF));
                Logger.info("DELAY " + socket.getSocketOption(SocketConnection.DELAY));
                Logger.info("Input stream mark supported " + input.markSupported());
                Logger.info("------------------- X ----------------\n");
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns null before open has created the socket, or when the address cannot be read.
     */
    public final String getLocalAddress() {
        if (socket != null) {
            try {
                return socket.getLocalAddress();
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
