/*
 * Holds compile-time switches for features, branding and screen class, together with device facts
 * read once from system properties when the class loads. The manufacturer is derived from the
 * platform property, and the per-maker flags compare that result against fixed names. isRoaming
 * reads its property again on every call.
 */
package unnamed;

/**
 * Build and device constants. Device facts come from the platform's system properties; the relay
 * host and port have no built-in value and come from the provisioning wizard's settings.
 */
public final class Config {

    public static final String buildId = "1.0.0";
    public static final String brandName = "Norrtel";
    public static final String brandVariant = "standard";
    public static final String defaultHost = null;
    public static final String defaultPort = null;
    public static final String owaUrl = null;
    public static final String exitAction = null;
    public static final String preprovisioned = "true";

    public static final boolean debug = false;
    public static final boolean alertsEnabled = true;
    public static final boolean attachmentsEnabled = true;
    public static final boolean autostart = false;
    public static final boolean backgroundSupported = true;
    public static final boolean blockJarFiles = true;
    public static final boolean closeAsDialog = false;
    public static final boolean contentHandlerEnabled = true;
    public static final boolean eventMenuEnabled = true;
    public static final boolean exitEnabled = true;
    public static final boolean hintsSupported = true;
    public static final boolean roamingEnabled = true;
    public static final boolean isLegacy = false;

    public static final String platformVersion = System.getProperty("microedition.platform");
    public static final String language = System.getProperty("microedition.locale");
    /**
     * This line must stay after platformVersion, and the maker flags must stay after it. Static
     * fields initialise in text order, so an earlier position would see null.
     */
    public static final String manufacturer = maker(platformVersion);

    public static final boolean isSonyEricsson = "Sony Ericsson".equals(manufacturer);
    public static final boolean isNokia = "Nokia".equals(manufacturer);
    public static final boolean isMotorola = "Motorola".equals(manufacturer);
    public static final boolean isSamsung = "Samsung".equals(manufacturer);
    public static final boolean isLG = "LG".equals(manufacturer);
    public static final boolean isSanyo = "Sanyo".equals(manufacturer);

    /** The device class this build is made for: a 176x220 ITU-T keypad phone, as MicroEmulator's default device. */
    public static final boolean fullKeyboard = false;
    public static final boolean tinyScreen = false;
    public static final boolean narrowScreen = false;
    public static final boolean compactScreen = false;
    public static final boolean mediumScreen = true;
    public static final boolean largeScreen = false;

    private Config() {
    }

    /**
     * Matching is done on the lower-cased prefix, and the first test that matches wins, so two
     * prefixes can lead to the same name. An unknown platform string is returned unchanged, so
     * none of the maker flags is set. A missing property gives null.
     */
    private static String maker(String platform) {
        if (platform == null) {
            return null;
        }
        String p = platform.toLowerCase();
        if (p.startsWith("sonyericsson")) {
            return "Sony Ericsson";
        }
        if (p.startsWith("nokia")) {
            return "Nokia";
        }
        if (p.startsWith("mot")) {
            return "Motorola";
        }
        if (p.startsWith("samsung") || p.startsWith("sec")) {
            return "Samsung";
        }
        if (p.startsWith("lg")) {
            return "LG";
        }
        if (p.startsWith("sanyo")) {
            return "Sanyo";
        }
        return platform;
    }

    /**
     * Whether the phone is outside its home network, as the platform reports it.
     */
    public static boolean isRoaming() {
        // Comparing from the literal avoids a null dereference. A missing property gives false, so
        // only an explicit "false" counts as roaming.
        return "false".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
    }
}
