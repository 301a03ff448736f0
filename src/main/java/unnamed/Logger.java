package unnamed;

public class Logger {
    public static Logger instance = new Logger();
    /**
     * Indexed by level number in format, so a level outside 0 to 7 throws there.
     */
    public static final String[] LEVEL_NAMES = new String[] { "S", "F", "E", "W", "I", "D", "T", "f" };
    
    /**
     * 7 is the highest level used, so by default every message is written.
     */
    private byte level = 7;

    public byte getLevel() {
        return level;
    }
    
    public void setLevel(final byte b) {
        level = b;
    }
    
    public void flush() {
    }
    
    public static Logger getInstance() {
        return Logger.instance;
    }
    
    public String getTag() {
        return "";
    }
    
    /**
     * A null message throws NullPointerException here, before the level check in write.
     */
    public static void error(final Object o) {
        Logger.instance.write(2, null, o.toString(), null);
    }
    
    public static void warn(final Object o) {
        Logger.instance.write(3, null, o.toString(), null);
    }
    
    /**
     * Same level as info, so the two print identically.
     */
    public static void notice(final Object o) {
        Logger.instance.write(4, null, o.toString(), null);
    }
    
    public static void info(final Object o) {
        Logger.instance.write(4, null, o.toString(), null);
    }
    
    public static void debug(final Object o) {
        Logger.instance.write(5, null, o.toString(), null);
    }
    
    public static void trace(final Object o) {
        Logger.instance.write(6, null, o.toString(), null);
    }
    
    public static void error(final Object o, final Throwable t) {
        Logger.instance.write(2, null, o.toString(), t);
    }
    
    public static void warn(final Object o, final Throwable t) {
        Logger.instance.write(3, null, o.toString(), t);
    }
    
    public static void notice(final Object o, final Throwable t) {
        Logger.instance.write(4, null, o.toString(), t);
    }
    
    public static void info(final Object o, final Throwable t) {
        Logger.instance.write(4, null, o.toString(), t);
    }
    
    public static void debug(final Object o, final Throwable t) {
        Logger.instance.write(5, null, o.toString(), t);
    }
    
    public static void trace(final Object o, final Throwable t) {
        Logger.instance.write(6, null, o.toString(), t);
    }
    
    public static void verbose(final Object o, final Throwable t) {
        Logger.instance.write(7, null, o.toString(), t);
    }
    
    public static boolean isLoggingEnabled() {
        // True when error messages, level 2, pass the filter in write.
        return Logger.instance.getLevel() >= 2;
    }
    
    public static boolean isTraceEnabled() {
        return Logger.instance.getLevel() >= 6;
    }
    
    public static boolean isVerboseEnabled() {
        return Logger.instance.getLevel() >= 7;
    }
    
    public void write(final int n, final String s, final String s2, final Throwable t) {
        // Lower numbers are more severe. A message is written when its level is at or below the
        // set level.
        if (n > getLevel()) {
            return;
        }
        System.out.println(format(n, s, s2, t));
    }
    
    /**
     * Produces [level][thread][tag]message[throwable]. The tag and throwable parts are left out
     * when they are null.
     */
    public static String format(final int n, final String s, final String s2, final Throwable t) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append('[').append(Logger.LEVEL_NAMES[n]).append(']');
        sb.append('[').append(Thread.currentThread()).append(']');
        if (s != null) {
            sb.append('[').append(s).append(']');
        }
        sb.append(s2);
        if (t != null) {
            sb.append('[').append(t).append(']');
        }
        return sb.toString();
    }
}
