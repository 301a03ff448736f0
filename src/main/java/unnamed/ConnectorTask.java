package unnamed;

/**
 * Run on the scheduler thread when "add account" is picked during setup: asks the server for the
 * connector list (it arrives through UiFacade.showScreenStack) and shows a progress alert whose
 * cancel the setup screen handles.
 */
final class ConnectorTask implements Runnable {
    private final ConnectorSetupScreen screen;

    ConnectorTask(ConnectorSetupScreen screen) {
        this.screen = screen;
    }

    public void run() {
        // Checked first, so no connector request is sent when storage is short.
        if (!StorageChecker.hasEnoughSpace()) {
            ScreenBase.showMessage("Det finns inte tillr\u00e4ckligt med ledigt lagringsutrymme f\u00f6r att skapa kontot. Frig\u00f6r utrymme och f\u00f6rs\u00f6k igen.", 8192, null);
            return;
        }
        // The alert carries the id of the submitted task; the screen, as listener, handles its
        // cancel.
        Alert alert = new Alert("Ansluter...", 256, TaskScheduler.submitGetConnectors());
        alert.setListener(screen);
        ScreenBase.showAlert(alert);
    }
}
