/*
 * Sets every byte of the block to the low eight bits of value.
 */
package unnamed;

public final class BlockFiller {

    public static void fill(byte[] block, int value) {
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) value;
        }
    }
}
