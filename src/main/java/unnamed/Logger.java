/*
 * A process-wide logger that filters messages by a numeric level and prints them to standard
 * output. Every static helper goes through the shared instance's write. write drops a message
 * whose level is above the threshold and otherwise prints the line built by format.
 */
package unnamed;

public class Logger {
    public static Logger instance = new Logger();
    /**
     * Indexed by level, so format works only for levels 0 to 7: 2 prints as E, 3 as W, 4 as I, 5
     * as D, 6 as T and 7 as f.
     */
    public static final String[] LEVEL_NAMES = new String[] { "S", "F", "E", "W", "I", "D", "T", "f" };
    
    /**
     * Starts at the highest level, 7, so everything is printed until setLevel lowers it. For
     * example, setLevel(4) keeps error, warn, notice and info, but drops debug, trace and verbose.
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
    
    public String getLogText() {
        return "";
    }
    
    public static void error(final Object o) {
        // The message is o.toString(), so a null o throws NullPointerException even when the level
        // would filter the message out.
        Logger.instance.write(2, null, o.toString(), null);
    }
    
    public static void warn(final Object o) {
        Logger.instance.write(3, null, o.toString(), null);
    }
    
    /**
     * notice and info share level 4, so no threshold can separate them.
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
        return Logger.instance.getLevel() >= 2;
    }
    
    public static boolean isTraceEnabled() {
        return Logger.instance.getLevel() >= 6;
    }
    
    public static boolean isVerboseEnabled() {
        return Logger.instance.getLevel() >= 7;
    }
    
    public void write(final int level, final String tag, final String message, final Throwable t) {
        // Lower numbers are more severe. A message passes when its level is at or below the
        // threshold.
        if (level > getLevel()) {
            return;
        }
        System.out.println(format(level, tag, message, t));
    }
    
    public static String format(final int level, final String tag, final String message, final Throwable t) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append('[').append(Logger.LEVEL_NAMES[level]).append(']');
        sb.append('[').append(Thread.currentThread()).append(']');
        if (tag != null) {
            sb.append('[').append(tag).append(']');
        }
        sb.append(message);
        if (t != null) {
            sb.append('[').append(t).append(']');
        }
        return sb.toString();
    }
}
