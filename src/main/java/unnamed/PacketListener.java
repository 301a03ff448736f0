/*
 * Receives packet events: start, ping, parsed header, and body with header.
 */
package unnamed;

import java.io.DataInputStream;

public interface PacketListener {

    void onPacketStart();

    void onPing();

    void onHeader(PacketHeader header);

    void onBody(PacketHeader header, DataInputStream body);
}
