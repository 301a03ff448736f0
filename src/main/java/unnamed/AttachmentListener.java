/*
 * A List-based browser of the device file system, built on FileConnection. path starts empty,
 * where the list shows the roots. Selecting an entry ending in '/' appends it to path and relists,
 * and Back or '..' climbs one level. In mode 1 only directories are listed and, inside a
 * directory, Choose and New directory hand the work to background tasks. In mode 0 files are
 * listed too, and selecting one attaches it to the compose screen. The compose target or result
 * listener should be set before open, since the selection handlers read them.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * File system chooser: mode 1 picks a directory for the viewer to save an attachment in (with "new directory"),
 * mode 0 picks a file to attach to a mail being composed. Paths are kept relative to file:/// ("root/dir/").
 */
public final class AttachmentListener extends List implements CommandListener {
	private static final String UP = "..";
	private final int mode;
	private final Displayable back;
	private final Command choose = new Command("V\u00e4lj", Command.OK, 1);
	private final Command newDirectory = new Command("Ny katalog", Command.SCREEN, 2);
	private MessageViewer viewer;
	private ComposeScreen compose;
	private String path = "";
	private TextBox textBox;

	public AttachmentListener(int mode) {
		super("", List.IMPLICIT);
		this.mode = mode;
		// The screen shown at construction is where Back returns to from the roots list.
		this.back = Z7Socrates.getCurrent();
		addCommand(Commands.back);
		setCommandListener(this);
	}

	public void setResultListener(MessageViewer viewer) {
		this.viewer = viewer;
	}

	void setComposeTarget(ComposeScreen compose) {
		this.compose = compose;
	}

	public void open() {
		list();
		Z7Socrates.show(this);
	}

	/** The directory was created: show it in the list. */
	public void onCreated() {
		open();
	}

	/**
	 * Free space of the file system under the current path; any failure gives 0.
	 */
	public long getAvailableSize() {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
			return fc.availableSize();
		} catch (Exception e) {
			return 0;
		} finally {
			FileUtils.close(fc);
		}
	}

	/**
	 * Package-level accessors to the chooser's state, taking the chooser as an argument.
	 */
	static MessageViewer getViewer(AttachmentListener a) {
		return a.viewer;
	}

	static String getBasePath(AttachmentListener a) {
		return a.path;
	}

	static TextBox getTextBox(AttachmentListener a) {
		return a.textBox;
	}

	static void setTextBox(AttachmentListener a, TextBox box) {
		a.textBox = box;
	}

	private void list() {
		deleteAll();
		if (path.length() == 0) {
			String[] roots = FileUtils.listRoots();
			for (int i = 0; i < roots.length; i++) append(roots[i], null);
		} else {
			append(UP, null);
			FileConnection dir = null;
			try {
				dir = (FileConnection) Connector.open("file:///" + path, Connector.READ);
				for (Enumeration e = dir.list(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					// Mode 1 lists only directories, which the file API names with a trailing '/'.
					if (mode == 0 || name.endsWith("/")) append(name, null);
				}
			} catch (Exception e) {
				Logger.debug("List " + path, e);
			} finally {
				FileUtils.close(dir);
			}
		}
		setTitle(path.length() == 0 ? "V\u00e4lj katalog" : path);
		// Choose and New directory exist only in mode 1 inside a directory, so a bare root list
		// cannot be picked. Removing a command that is not there has no effect.
		if (mode == 1 && path.length() > 0) {
			addCommand(choose);
			addCommand(newDirectory);
		} else {
			removeCommand(choose);
			removeCommand(newDirectory);
		}
	}

	private void up() {
		// The search starts before the trailing '/'. For "root/dir/" it finds the '/' at index 4
		// and leaves "root/"; for "root/" it finds none and returns to the roots list.
		int cut = path.lastIndexOf('/', path.length() - 2);
		path = cut < 0 ? "" : path.substring(0, cut + 1);
		list();
	}

	public void commandAction(Command c, Displayable d) {
		// The text box shares this listener, so its commands are told apart by the displayable
		// first.
		if (d == textBox) {
			if (c == Commands.ok) {
				Validator.startThread(new CreateDirectoryTask(this));
			} else {
				// On cancel the box is dropped and the list is shown again.
				textBox = null;
				Z7Socrates.show(this);
			}
		} else if (c == Commands.back) {
			if (path.length() == 0) Z7Socrates.show(back);
			else up();
		} else if (c == choose) {
			Validator.startThread(new SaveAttachmentTask(this));
		} else if (c == newDirectory) {
			textBox = new TextBox("Ny katalog", "", 64, TextField.ANY);
			textBox.addCommand(Commands.ok);
			textBox.addCommand(Commands.cancel);
			textBox.setCommandListener(this);
			Z7Socrates.show(textBox);
		} else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
			String entry = getString(getSelectedIndex());
			if (entry.equals(UP)) {
				up();
			} else if (entry.endsWith("/")) {
				path += entry;
				list();
			} else if (compose != null) {
				attach("file:///" + path + entry, entry);
			}
		}
	}

	private void attach(String url, String name) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			// Both sizes come from the file's length, cut to int. The content is a 1-byte
			// placeholder, while the property holds the file URL for the later upload.
			FileAttachment attachment = new FileAttachment(name, (int) fc.fileSize(), (int) fc.fileSize(), "");
			attachment.setProperty(1051705, url);
			attachment.setContent(new byte[1]);
			// An existing attachment set is extended, otherwise a new one is made; setAttachments
			// then hands it back to the compose screen.
			ObjectSet list = compose.attachments != null ? compose.attachments : new ObjectSet();
			list.add(attachment);
			compose.setAttachments(list);
			Z7Socrates.show(compose);
		} catch (Exception e) {
			Logger.debug("Attach " + url, e);
			ScreenBase.showMessage("Det gick inte att bifoga filen.", 4096, null);
		} finally {
			FileUtils.close(fc);
		}
	}
}
