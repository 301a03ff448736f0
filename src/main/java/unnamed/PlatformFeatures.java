package unnamed;

/**
 * Optional platform APIs found on this device.
 */
final class PlatformFeatures {
    /** Wake-up alarms need the MIDP 2.0 push registry. */
    static final boolean alarmsSupported = hasClass("javax.microedition.io.PushRegistry");

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
