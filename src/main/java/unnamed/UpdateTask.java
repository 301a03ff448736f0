package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.io.ConnectionNotFoundException;

/** Hands the client download to the platform; exits when the platform needs that to install it. */
final class UpdateTask implements Runnable {

    private final MailApp app;

    private final String url;

    UpdateTask(MailApp app, String url) {
        this.app = app;
        this.url = url;
    }

    public void run() {
        try {
            // platformRequest answers true when the program must exit before the platform can act;
            // only then does it shut down.
            if (Z7Socrates.midlet.platformRequest(url))
                AccountManager.shutdown(true, false);
        } catch (ConnectionNotFoundException e) {
            Logger.error("SDCC Update not possible: " + url, e);
            ScreenBase.showMessage("Det gick inte att h\u00e4mta den nya versionen.");
        }
    }
}
