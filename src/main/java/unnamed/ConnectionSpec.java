package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/** A connection to open later: its URL and access mode. */
public final class ConnectionSpec {

    private final String name;

    private final int mode;

    ConnectionSpec(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    Connection open() throws IOException {
        // The third argument asks for timeout exceptions; nothing is opened before open() is
        // called.
        return Connector.open(name, mode, true);
    }
}
