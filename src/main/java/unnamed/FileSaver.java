package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A downloaded attachment saved at path: save() checks the file and tells whether the phone can open it; as the
 * target of the "open?" question it opens it.
 */
public final class FileSaver implements AttachTarget {
	final String mimeType;
	final String path;
	private final Displayable back;

	public FileSaver(String mimeType, String path, Displayable back) {
		this.mimeType = mimeType;
		this.path = path;
		this.back = back;
	}

	/** 1 when the saved file exists and a handler can open it, else 0. */
	public int save() {
		// Both must hold: a saved file the phone can't open still gives 0.
		return FileUtils.fileExists(path) && MimeRegistry.findHandler(path) != null ? 1 : 0;
	}

	public void handleDialogResult(Command command, Alert alert) {
		ScreenBase.dismissAlert(alert);
		// Only the OK answer opens the file; a failed open shows a message.
		if (command == alert.okCommand && !MimeRegistry.open(path, mimeType)) {
			ScreenBase.showMessage("Det g\u00e5r inte att \u00f6ppna den bifogade filen");
		}
		// Returns to the screen given at construction, whatever the answer.
		Z7Socrates.show(back);
	}
}
