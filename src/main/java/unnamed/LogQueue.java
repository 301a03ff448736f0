package unnamed;

/**
 * The logger used at run time: keeps the latest log text in memory (shown by LogViewer, sent by
 * SendLogTask and LogRelay) and prints each line.
 */
public final class LogQueue extends Logger {

    /** Characters kept; older text is dropped from the front. */
    static final int CAPACITY = 32000;

    private final StringBuffer buffer = new StringBuffer();

    public String getTag() {
        // Reads lock the same buffer as write(), so they never see an append that is not yet
        // trimmed.
        synchronized (buffer) {
            return buffer.toString();
        }
    }

    public void write(final int n, final String s, final String s2, final Throwable t) {
        // Lines whose level number is above the configured level are neither printed nor kept.
        if (n > getLevel())
            return;
        final String line = format(n, s, s2, t);
        System.out.println(line);
        synchronized (buffer) {
            buffer.append(line).append('\n');
            // The front is cut to keep CAPACITY characters. With 32010 characters the first 10 go,
            // which may cut a line in half.
            if (buffer.length() > CAPACITY)
                buffer.delete(0, buffer.length() - CAPACITY);
        }
    }
}
