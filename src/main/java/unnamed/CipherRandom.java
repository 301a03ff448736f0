package unnamed;

import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;

public final class CipherRandom extends Random
{
	private long counter = 1;
	private SHA1Digest digest = new SHA1Digest();
	/**
	 * The output buffer holds one digest; fillBytes hands it out byte by byte.
	 */
	private byte[] buffer = new byte[digest.getDigestSize()];
	private byte[] intBytes = new byte[4];
	private byte[] longBytes = new byte[8];

	public CipherRandom()
	{
		// Random's constructor calls setSeed(0) before these fields are set, so 0 is passed on
		// purpose and ignored in setSeed.
		super(0);
		this.setSeed(System.currentTimeMillis());
	}

	public final void fillBytes(byte[] bytes)
	{
		int j = 0;
		this.digest.doFinal(this.buffer, 0);
		// After each used block, and after the last byte, the counter and the old block are fed
		// back into the digest, so the next call never repeats a block.
		for (int i = 0;; i++)
		{
			if (i == bytes.length)
			{
				byte[] tmp = longToBytes(counter++);
				digest.update(tmp, 0, tmp.length);
				digest.update(buffer, 0, buffer.length);
				return;
			}
			if (j == this.buffer.length)
			{
				byte[] tmp = longToBytes(counter++);
				digest.update(tmp, 0, tmp.length);
				digest.update(buffer, 0, buffer.length);
				digest.doFinal(buffer, 0);
				j = 0;
			}
			bytes[i] = buffer[j++];
		}
	}

	public final void setSeed(long seed)
	{
		// also reached from the Random constructor with 0, before the fields exist
		if (seed == 0)
		{
			return;
		}
		byte[] tmp = longToBytes(seed);
		digest.update(tmp, 0, tmp.length);
	}

	public final int nextInt()
	{
		fillBytes(intBytes);

		int i = 0;
		for (int j = 0; j < 4; j++)
		{
			i <<= 8;
			i += (intBytes[j] & 0xFF);
		}
		return i;
	}

	protected final int next(int bits)
	{
		// Rounds up to whole bytes, e.g. 20 bits reads 3 bytes, and the mask below keeps the low
		// 20 bits.
		int j = (bits + 7) / 8;
		byte[] randomBytes = new byte[j];
		fillBytes(randomBytes);
		int i = 0;
		for (int k = 0; k < j; k++)
		{
			i <<= 8;
			i += (randomBytes[k] & 0xFF);
		}
		if (bits >= 32)
		{
			return i;
		}
		return i & (1 << bits) - 1;
	}

	private byte[] longToBytes(long value)
	{
		for (int i = 0; i != 8; i++)
		{
			// Little-endian: the lowest byte comes first. The shared array is overwritten on every
			// call.
			longBytes[i] = (byte)value;
			value >>>= 8;
		}
		return longBytes;
	}
}
