/*
 * Wraps a byte stream and yields the plaintext of its 16-byte cipher blocks, buffering one
 * decrypted block at a time. Reads refill the buffer on demand through fillBuffer. fillBuffer
 * discards the first decrypted block of the stream and, once the source reports no more bytes,
 * checks and strips the trailing padding. endOfData then makes every later read return -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptInputStream extends InputStream {

	public DecryptInputStream( final byte[] aKey, final InputStream aStream ) {

		super();

		// DataInputStream is needed for readFully, which blocks until a whole 16-byte block
		// arrives or throws at end of stream.
		input = aStream instanceof DataInputStream ? (DataInputStream) aStream : new DataInputStream( aStream );
		cipher = new BlockCipher( false, aKey );

	}

	public int available() {

		final int lBytes;
		// Reports 1 when the buffer is drained but the end has not been seen, because another
		// block may still follow; otherwise it returns the exact buffered count.
		return ( lBytes = bufferLen - readPos ) == 0 && !endOfData ? 1 : lBytes;

	}

	public int read() throws IOException {

		if ( readPos == bufferLen ) {

			if ( endOfData ) return -1;

			fillBuffer();

			if ( readPos == bufferLen ) return -1;

		}

		return 0xFF & buffer[ readPos++ ];

	}

	public int read( final byte aBuffer[], final int aOffset, final int aLen ) throws IOException {

		if ( readPos == bufferLen ) {

			if ( endOfData ) return -1;

			fillBuffer();

			if ( readPos == bufferLen ) return -1;

		}

		// Copies no more than what the current block left in the buffer. A call can therefore
		// return fewer bytes than asked even before the end, and callers must loop.
		final int lCopy = Math.min( aLen, bufferLen - readPos );
		System.arraycopy( buffer, readPos, aBuffer, aOffset, lCopy );
		readPos += lCopy;

		return lCopy;

	}

	public void close() throws IOException { input.close(); }

	private DataInputStream input;
	private BlockCipher cipher;
	private byte block[] = new byte[ 16 ];
	private byte buffer[] = new byte[ 16 ];
	private int readPos = 0, bufferLen = 0;
	private boolean firstRead = true;
	private boolean endOfData = false;;

	private int totalRead = 0;

	private void fillBuffer() throws IOException {

		readPos = bufferLen = 0;

		if ( firstRead ) {

			firstRead = false;

			// the first decrypted block is skipped
			readPos += 16;

		}

		boolean lEndOfData = false;

		while ( bufferLen == 0 ) {

			input.readFully( block );

			totalRead += block.length;

			// The end of data is judged right after each block from the source reporting 0
			// available bytes.
			lEndOfData = input.available() == 0;

			bufferLen += cipher.processBlock( block, 0, buffer, bufferLen );

			// On the first call readPos starts at 16, so the first decrypted block leaves nothing
			// readable. Both counters are then cleared, and the loop decrypts the next block.
			if ( readPos > 0 && bufferLen - readPos == 0 ) readPos = bufferLen = 0;

		}

		// the last block carries padding: every pad byte holds the pad length
		if ( lEndOfData ) {

			final byte lPadLen;
			boolean lPadCheck;

			// Example: a final block ending in 03 03 03 passes the check and bufferLen drops from
			// 16 to 13. A last byte of 0 or above 16, or any mismatching pad byte, raises
			// IOException.
			if ( lPadCheck = ( lPadLen = buffer[ bufferLen - 1 ] ) > 0 && lPadLen <= 16 )
				for ( int i = bufferLen - lPadLen + 1; i < bufferLen; i++ )
					if ( buffer[ i ] != lPadLen ) lPadCheck = false;

			if ( !lPadCheck ) throw new IOException();

			bufferLen -= lPadLen;
			endOfData = true;

		}

	}

}
