/*
 * Creates a directory named by the owner's text box under the owner's base path, then reports the
 * result back to the owner.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.TextBox;

final class CreateDirectoryTask implements Runnable {

    private final AttachmentListener owner;

    CreateDirectoryTask(AttachmentListener listener) {
        this.owner = listener;
    }

    public final void run() {
        // No separator is inserted between the base path and the typed name. On failure the text
        // box is dropped and the owner is shown again before the error message appears.
        if (!FileUtils.createDirectory("file:///" +
                AttachmentListener.getBasePath(owner) +
                AttachmentListener.getTextBox(owner).getString() + "/")) {
            AttachmentListener.setTextBox(owner, (TextBox) null);
            Z7Socrates.show(owner);
            ScreenBase.showMessage(
                    "Det går inte att skapa katalogen här. Försök i en annan mapp.");
        } else {
            owner.onCreated();
            AttachmentListener.setTextBox(owner, (TextBox) null);
        }
    }
}
