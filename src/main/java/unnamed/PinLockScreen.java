/*
 * Locks the program behind a PIN prompt. show() marks a PIN as required and puts this password box
 * on screen. The unlock command checks the entry against the stored PIN; on a match it clears the
 * flag, flushes session changes and returns to the saved screen. The exit command shuts the
 * program down.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** PIN entry shown while the program is locked. The right PIN unlocks it and shows the screen that was locked. */
public class PinLockScreen extends TextBox implements CommandListener {

    private final Displayable back;

    public PinLockScreen(Displayable back) {
        super("Ange PIN-kod", "", 16, TextField.PASSWORD);
        // Unwraps a lock shown over another lock, so the saved screen is never itself a PIN
        // prompt.
        this.back = back instanceof PinLockScreen ? ((PinLockScreen) back).back : back;
        addCommand(Commands.unlock);
        addCommand(Commands.exit);
        setCommandListener(this);
    }

    public void show() {
        ScreenBase.pinRequired = true;
        ScreenBase.display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == Commands.unlock) {
            Object pin = SettingsStore.get(new Z7Setting((short) 0, 0, -2));
            // With no stored PIN (null or empty) any entry unlocks; otherwise the text must match
            // exactly.
            if (pin == null || pin.toString().length() == 0 || pin.toString().equals(getString())) {
                ScreenBase.pinRequired = false;
                AccountManager.session().flushChanges();
                ScreenBase.display.setCurrent(back);
            } else {
                // A wrong entry is wiped before the error message, so the next try starts empty.
                setString("");
                ScreenBase.showMessage("Fel PIN-kod.", 4096, null);
            }
        } else if (c == Commands.exit) {
            AccountManager.shutdown(false, false);
        }
    }
}
