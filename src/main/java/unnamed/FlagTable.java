/*
 * Holds a shared static table of sixteen boolean flags and a null string constant.
 */
package unnamed;

public final class FlagTable {

    public static final String nullValue = null;
    public static boolean flags[] = new boolean[16];
}
