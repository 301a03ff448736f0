package unnamed;

/** Refreshes the UI for a service change without holding up the caller. */
final class HandlerThread extends Thread {

    private final ServiceEventHandler handler;

    HandlerThread(ServiceEventHandler handler) {
        this.handler = handler;
    }

    public void run() {
        // Runs with no event and -1 for both byte codes, on this thread.
        handler.handleEvent(null, (byte) -1, (byte) -1);
    }
}
