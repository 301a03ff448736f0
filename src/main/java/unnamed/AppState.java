package unnamed;

/** Marks the application as leaving (pending changes are being sent before exit). */
final class AppState {

    static void update(MailApp app, boolean exiting) {
        // Sets the flag directly, without the once-only guard of AccountManager.shutdown.
        app.exiting = exiting;
    }
}
