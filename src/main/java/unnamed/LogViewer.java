/*
 * Opens a form holding the log text at the moment it is opened, and remembers the screen that was
 * current before it. The form's listener sends any command back to that remembered screen, so text
 * logged later appears only when the viewer is opened again.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Shows the kept log text; Back returns to the screen it was opened from. */
final class LogViewer implements CommandListener {

    private final Displayable previous;

    private LogViewer(Displayable previous) {
        this.previous = previous;
    }

    static void show() {
        Form form = new Form("Logg");
        form.append(Logger.getInstance().getLogText());
        form.addCommand(Commands.back);
        // The current screen is read here, before show replaces it, so the viewer can return to
        // where it was opened from.
        form.setCommandListener(new LogViewer(Z7Socrates.getCurrent()));
        Z7Socrates.show(form);
    }

    public void commandAction(Command c, Displayable d) {
        Z7Socrates.show(previous);
    }
}
