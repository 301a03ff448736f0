/*
 * Alerts the user to a new mail and offers to open it. Unless quiet time is on, it plays the info
 * sound and vibrates for 800 ms. It then asks whether to read the mail now. The Notifier made for
 * that question keeps the account and header, so the dialog answer can open the mail.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * New-mail alert: a sound and vibration (not during quiet time) and a question that opens the new mail.
 */
public final class Notifier implements AttachTarget {
	private final Account account;
	private final MailRecord header;

	private Notifier(Account account, MailRecord header) {
		this.account = account;
		this.header = header;
	}

	public static void alert(Account account, MailRecord header, DeviceHolder mail) {
		if (!QuietState.isQuiet()) {
			Display display = Display.getDisplay(Z7Socrates.midlet);
			AlertType.INFO.playSound(display);
			display.vibrate(800);
		}
		String from = mail.getSender().getName() != null ? mail.getSender().getName() : mail.getSender().getAddress();
		ScreenBase.showMessage("Nytt e-postmeddelande fr\u00e5n " + from + ": " + header.subject
				+ "\nVill du l\u00e4sa det nu?", 32, new Notifier(account, header));
	}

	public void handleDialogResult(Command command, Alert alert) {
		ScreenBase.dismissAlert(alert);
		// Any command other than OK only closes the dialog.
		if (command == alert.okCommand) MessageHost.showMail(account, header);
	}
}
