package unnamed;

import javax.microedition.lcdui.Command;

/** Receives the command the user picked on an Alert. */
public interface AttachTarget {
    /**
     * The answered alert is passed in, so one target can serve several alerts.
     */
    void handleDialogResult(Command command, Alert alert);
}
