package unnamed;

/**
 * The logger used at run time: keeps the latest log text in memory (shown by LogViewer, sent by
 * SendLogTask and LogRelay) and prints each line.
 */
public final class LogQueue extends Logger {

    /** Characters kept; older text is dropped from the front. */
    static final int CAPACITY = 32000;

    private final StringBuffer buffer = new StringBuffer();

    public String getLogText() {
        synchronized (buffer) {
            return buffer.toString();
        }
    }

    public void write(final int level, final String tag, final String message, final Throwable t) {
        // Lines with a level above the logger's level are dropped before they are formatted or
        // printed.
        if (level > getLevel())
            return;
        final String line = format(level, tag, message, t);
        System.out.println(line);
        // write and getLogText share this lock, so a reader never sees the buffer half trimmed.
        synchronized (buffer) {
            buffer.append(line).append('\n');
            // Keeps the last CAPACITY characters. For example, at 32050 characters the first 50
            // are dropped, which can cut a line in the middle.
            if (buffer.length() > CAPACITY)
                buffer.delete(0, buffer.length() - CAPACITY);
        }
    }
}
