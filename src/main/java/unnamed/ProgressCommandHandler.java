package unnamed;

import javax.microedition.lcdui.Command;

final class ProgressCommandHandler implements AttachTarget {

	ProgressCommandHandler(MailApp app) {
	}

	public final void onCommand(Command c, Alert alert) {
		// Yes shows a progress alert and schedules the confirmation task; any other command quits
		// the application.
		if (c == Commands.yes) {
			AppState.update(MailApp.getInstance(), true);
			Alert progress = new Alert("Vänta...", 256, null);
			progress.setCommands((Command) null, (Command) null);
			Form2.showAlert(progress);
			
			Validator.schedule(new ConfirmTask(this));
		} else {
			AppContext.quit(true, MailApp.getWakeupFlag());
		}
	}
}
