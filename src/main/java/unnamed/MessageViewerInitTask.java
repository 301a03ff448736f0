/*
 * Finishes opening a message: it opens the record, picks the viewer's return screen, closes the
 * host and progress alert, and hands the viewer back to the host.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;

final class MessageViewerInitTask implements Runnable {

    private final MailRecord message;
    private final MessageViewer view;
    private final Alert progress;
    private final MessageHost host;

    MessageViewerInitTask(MessageHost host, MailRecord msg,
            MessageViewer view,
            Alert progress, boolean verify, boolean cached) {
        this.host = host;
        this.message = msg;
        this.view = view;
        this.progress = progress;
    }

    public final void run() {
        // The loading flag is cleared before opening, and its old value goes to onViewerReady.
        boolean loading = message.loading;
        message.loading = false;

        if (!view.openMessage(message, MessageHost.getAccount(host))) {
            Logger.notice("MessageViewer initialization stopped");
            progress.dismiss();
            return;
        }

        Displayable d = Z7Socrates.getCurrent();
        // A viewer opened from another viewer inherits that viewer's return screen.
        if (host.isShown()) {
            view.returnScreen = d;
        } else if (d instanceof MessageViewer) {
            view.returnScreen = ((MessageViewer) d).returnScreen;
        }
        host.finish();
        progress.dismiss();
        MessageHost.onViewerReady(host, view, loading, message);
    }
}
