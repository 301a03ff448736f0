package unnamed;

import com.seven.client.Z7Socrates;

/** Opens a new mail from the account with the kept log as its body, for the user to address and send. */
final class SendLogTask implements Runnable {

    private final AccountSettingsScreen screen;

    SendLogTask(AccountSettingsScreen screen) {
        this.screen = screen;
    }

    public void run() {
        ConnectorSettings mail = new ConnectorSettings();
        mail.put(4, "Logg");
        mail.put(5, Logger.getInstance().getLogText());
        // The compose screen files into the account's mail store, and the bundle above fills its
        // fields before it is shown.
        ComposeScreen compose = new ComposeScreen(null, screen.account.getDataStores().getMailStore());
        compose.applyUpdate(mail);
        // Alerts of type 256 are closed first so they do not cover the compose screen.
        ScreenBase.closeAlerts(new int[] { 256 });
        Z7Socrates.show(compose);
    }
}
