package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.io.ConnectionNotFoundException;

/** Opens the configured exit URL (Config.exitAction) through the platform as the app exits. */
final class ExitAction {

    static void perform() {
        try {
            Z7Socrates.midlet.platformRequest(Config.exitAction);
        } catch (ConnectionNotFoundException e) {
            Logger.warn("SDCC Exit action not possible: " + Config.exitAction);
        }
    }
}
