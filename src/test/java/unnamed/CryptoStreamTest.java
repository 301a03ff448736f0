/*
 * Checks that EncryptingOutputStream output decrypts back byte for byte through
 * DecryptInputStream, that decrypting with a different key ends in an IOException, and that
 * calling finish and then close writes the closing pad only once. The helper encrypt writes a
 * whole plaintext with the shared key and then closes the stream, so every ciphertext it returns
 * includes whatever close appends.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class CryptoStreamTest {

    /**
     * The same 16-byte key is used for both encrypting and decrypting in every test except the
     * wrong-key one, which decrypts with another 16-byte key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private static byte[] encrypt(byte[] plain) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        EncryptingOutputStream out = new EncryptingOutputStream(KEY, bos);
        out.write(plain, 0, plain.length);
        // close completes the last block, and the helper reads the bytes only after it, so the
        // length checks see the finished ciphertext.
        out.close();
        return bos.toByteArray();
    }

    @Test
    public void roundTripKeepsEveryLength() throws IOException {
        // The lengths are empty, one short of a block, exactly one block, and two blocks plus one
        // byte. Through the formula below they give 0 → 16 + 1*16 = 32, 15 → 32, 16 → 16 + 2*16 =
        // 48 and 33 → 16 + 3*16 = 64.
        int[] lengths = { 0, 15, 16, 33 };
        for (int n = 0; n < lengths.length; n++) {
            byte[] plain = new byte[lengths[n]];
            for (int i = 0; i < plain.length; i++) {
                // The byte values change from one position to the next, so a dropped, repeated or
                // shifted byte fails the array comparison.
                plain[i] = (byte) (i * 7 + 1);
            }
            byte[] cipher = encrypt(plain);
            // filler block + data blocks + a pad that is always added
            assertEquals(16 + (plain.length / 16 + 1) * 16, cipher.length);

            DecryptInputStream in = new DecryptInputStream(KEY, new ByteArrayInputStream(cipher));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            int b;
            // Reading one byte at a time takes read() across every block boundary, including the
            // final padded block.
            while ((b = in.read()) != -1) {
                back.write(b);
            }
            assertArrayEquals("length " + plain.length, plain, back.toByteArray());
            // Once the end is reached, the array form of read must also report -1 rather than
            // return data again.
            assertEquals(-1, in.read(new byte[4], 0, 4));
        }
    }

    @Test(expected = IOException.class)
    public void wrongKeyFailsThePadCheck() throws IOException {
        byte[] cipher = encrypt("secret text".getBytes());
        DecryptInputStream in = new DecryptInputStream("fedcba9876543210".getBytes(), new ByteArrayInputStream(cipher));
        while (in.read() != -1) {
        }
    }

    @Test
    public void finishThenCloseAddsNoSecondPad() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        EncryptingOutputStream out = new EncryptingOutputStream(KEY, bos);
        out.write(1);
        out.finish();
        out.close();
        // One data byte gives a 16-byte filler block plus one 16-byte block holding the byte and
        // its pad, which is 32 bytes. A second pad written by close would make it 48.
        assertEquals(32, bos.size());
    }
}
