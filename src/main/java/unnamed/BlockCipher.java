package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES in CBC mode with a zero IV, one 16-byte block at a time. The streams put a filler block first,
 * so the chaining starts from that block.
 */
public final class BlockCipher {

    private final org.bouncycastle.crypto.BlockCipher cipher = CBCBlockCipher.newInstance(AESEngine.newInstance());

    public BlockCipher(boolean encrypt, byte[] key) {
        // The zero IV means each instance is a single chain, so a new stream needs a new instance.
        // The key must be an AES length: 16, 24 or 32 bytes.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Reads 16 bytes from in and writes 16 to out at the offsets; returns 16.
        return cipher.processBlock(in, inOff, out, outOff);
    }
}
