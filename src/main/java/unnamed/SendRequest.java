/*
 * Shows account names in the same order as the accounts set and opens a compose screen for the
 * chosen account. Callers set recipients, properties and returnScreen before showing the list.
 * Choosing an account copies them into a compose screen bound to that account's mail store. Back
 * shows returnScreen.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Asks which account a new mail is sent from, then opens the compose screen with the given recipients or fields.
 */
public final class SendRequest extends List implements CommandListener {
	private final ObjectSet accounts;
	String[] recipients;
	ConnectorSettings properties;
	Displayable returnScreen;

	public SendRequest(ObjectSet accounts) {
		super("V\u00e4lj konto", List.IMPLICIT);
		this.accounts = accounts;
		for (int i = 0; i < accounts.size(); i++) {
			append(((Account) accounts.elementAt(i)).accountName, null);
		}
		addCommand(Commands.back);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Commands.back) {
			Z7Socrates.show(returnScreen);
		} else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
			// A list index maps to the same set index only while the set keeps the order and size
			// it had when the list was built.
			Account account = (Account) accounts.elementAt(getSelectedIndex());
			ComposeScreen compose = new ComposeScreen(null, account.getDataStores().getMailStore());
			// Recipients go into compose field 1, and properties are applied afterwards.
			if (recipients != null) compose.appendToField(recipients, 1);
			if (properties != null) compose.applyUpdate(properties);
			if (returnScreen != null) compose.previous = returnScreen;
			Z7Socrates.show(compose);
		}
	}
}
