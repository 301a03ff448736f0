package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;

/** Answer to "send pending changes now?" when the app goes to the background: yes sends them. */
final class ExitConfirm implements AttachTarget {

    public void handleDialogResult(Command command, Alert alert) {
        // Dismissed first; any answer other than yes minimizes without sending.
        alert.dismiss();
        if (command == Commands.yes)
            TaskScheduler.submitRefreshAll(null, true);
        Z7Socrates.minimize();
    }
}
