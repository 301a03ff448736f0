/*
 * Handles the answer to a yes/no dialog. Yes shows a progress alert with no commands and starts a
 * ConfirmTask through Validator.startThread; any other command shuts the account manager down.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class ProgressCommandHandler implements AttachTarget {

	private final MailApp app;

	ProgressCommandHandler(MailApp app) {
		this.app = app;
	}

	public final void handleDialogResult(Command c, Alert alert) {
		if (c == Commands.yes) {
			AppState.update(app, true);
			Alert progress = new Alert("Vänta...", 256, null);
			progress.setCommands((Command) null, (Command) null);
			ScreenBase.showAlert(progress);
			
			Validator.startThread(new ConfirmTask(this));
		} else {
			AccountManager.shutdown(true, MailApp.getWakeupFlag());
		}
	}
}
