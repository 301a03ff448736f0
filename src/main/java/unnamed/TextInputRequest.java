package unnamed;

/**
 * Sends the text typed on the contact screen as an SMS to the number the input box was opened for.
 */
final class TextInputRequest implements Runnable {
	private final ContactSearchScreen screen;
	private final String text;

	TextInputRequest(ContactSearchScreen screen, String text) {
		this.screen = screen;
		this.text = text;
	}

	public void run() {
		// The input box was opened for the number kept in lastInputTitle; only a failed send is
		// reported.
		if (!MailApp.sendSms(screen.lastInputTitle, text)) {
			ScreenBase.showMessage("Det gick inte att skicka SMS-meddelandet.", 4096, null);
		}
	}
}
