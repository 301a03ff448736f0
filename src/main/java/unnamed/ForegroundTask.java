package unnamed;

import com.seven.client.Z7Socrates;

/** Handles the content handler's pending request on the UI thread, over the current screen. */
final class ForegroundTask implements Runnable {

    private final MailContentHandler handler;

    ForegroundTask(MailContentHandler handler) {
        this.handler = handler;
    }

    public void run() {
        // Uses the screen current when the task runs, not when it was created.
        handler.handleInvocation(Z7Socrates.getCurrent());
    }
}
