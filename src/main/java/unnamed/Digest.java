package unnamed;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The SHA-1 digest that CipherRandom chains its state through.
 */
public final class Digest {

    private final SHA1Digest digest = new SHA1Digest();

    public int getBlockSize() {
        // Returns the digest size, 20 bytes for SHA-1, not SHA-1's 64-byte internal block size.
        return digest.getDigestSize();
    }

    public void update(byte[] in, int off, int len) {
        digest.update(in, off, len);
    }

    public void processBlock(byte[] out, int off) {
        // doFinal writes 20 bytes at off and resets the digest for the next round.
        digest.doFinal(out, off);
    }
}
