package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * In-memory sink for downloaded chunks and pending-transaction records.
 */
public final class ChunkBuffer extends ByteArrayOutputStream {
	/**
	 * Returns a copy; bytes written later do not change an array already returned.
	 */
	public byte[] getBytes() {
		return toByteArray();
	}
}
