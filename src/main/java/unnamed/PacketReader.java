/*
 * Splits a byte stream into transport packets and reports each stage to a PacketListener. readFrom
 * runs a state machine that loops until the stream ends or fails. State 0 collects 2 magic bytes,
 * state 1 the rest of a 25-byte header, and state 2 a body whose length the header gives. position
 * and state are fields, so a read that returns fewer bytes just loops back into the same state. A
 * listener must be set before reading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PacketReader {

	public final void setListener( final PacketListener aListener ) { listener = aListener; }

	public final void readFrom( final InputStream aInputStream ) throws IOException {

		int lLen;

		while ( true )
			switch ( state ) {

			case 0: // MAGIC: read 2 bytes only

				if ( ( lLen = aInputStream.read( header, position, 2 - position ) ) < 0 ) throw new IOException( "EOF return in InputStream.read" );

				// A short read keeps the bytes already gathered and loops to fetch the rest.
				if ( ( position += lLen ) < 2 ) continue;

				final short lMagic = new DataInputStream( new ByteArrayInputStream( header ) ).readShort();

				if ( lMagic == PacketHeader.MAGIC ) listener.onPacketStart(); // packet
				else if ( lMagic == PacketHeader.PING ) { // ping

					listener.onPing();
					// A ping has no header or body. Only position is cleared, and the reader waits
					// for the next magic.
					position = 0;
					continue;

				} else
					throw new IOException( "unrecognized transport packet magic bytes" );

				// There is no break here: control falls into the header case at once. position
				// stays at 2, so the header read continues after the magic bytes.
				state = 1; // skip to the next state

			case 1: // HEADER: read header bytes

				if ( ( lLen = aInputStream.read( header, position, 25 - position ) ) < 0 ) throw new IOException( "EOF return in InputStream.read" );

				if ( ( position += lLen ) < 25 ) continue;

				// The header is parsed from offset 2, the 23 bytes that follow the magic.
				packetHeader = new PacketHeader( header, 2 );
				listener.onHeader( packetHeader );

				bodyLength = packetHeader.getBodyLength();
	  			if ( bodyLength > 0 ) body = new byte[ bodyLength ];
	  			position = 0;

	  			// Falls into the body case without a break, just as the magic case falls into the
	  			// header case.
	  			state = 2; // skip to the next state

			case 2: // BODY: read body bytes

				// A zero-length body reads nothing and allocates no array, and onBody then
				// receives a null stream.
				if ( ( lLen = bodyLength == 0 ? 0 : aInputStream.read( body, position, bodyLength - position ) ) < 0 ) throw new IOException( "EOF return in InputStream.read" );

				if (Logger.isVerboseEnabled()) Logger.warn( new StringBuffer().append( "CE I/O thread read:" ).append( lLen ).append(" bytes").toString());

				if ( ( position += lLen ) < bodyLength ) continue;

				DataInputStream lDataInputStream = null;
				if ( bodyLength > 0 ) lDataInputStream = new DataInputStream( new ByteArrayInputStream( body ) );

				listener.onBody( packetHeader, lDataInputStream );

				// Clearing state and position makes the next bytes count as a new magic, and
				// dropping body releases the previous packet's buffer.
				reset();
				continue;

			default:

				continue;

			}

	}

	public final void reset() {

		body = null;
		bodyLength = position = 0;
		packetHeader = null;
		state = 0;

	}

	private static Logger log = Logger.getInstance();

	private byte header[] = new byte[ 25 ];
	private byte body[] = null;
	private int position = 0;
	private int bodyLength = 0;

	private PacketHeader packetHeader = null;
	private PacketListener listener = null;

	private int state = 0;
	private int reserved = 0;

}
