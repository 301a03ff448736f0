package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The mail page of the main tabs, shared by every account tab: the account's folders with their unread counters,
 * a folder's message list (newest first), and the viewer opened from it with next/previous through the list; a
 * draft opens in the editor instead.
 */
public final class MessageHost extends FormBase implements ResultCallback, CommandListener {
	/**
	 * create replaces the instance; the static entry points always act on the latest page.
	 */
	private static MessageHost instance;

	private Account account;
	private MailDataStore store;
	/** Folder id of the open message list, 0 while the folder list is shown. */
	private int folderId;
	/** Position of the open message in the folder, -1 when none is open. */
	private int openIndex = -1;
	private ChoiceItem2 list;
	private Command composeCommand;

	private MessageHost() {
		super(null);
		setCommandListener(this);
	}

	public static MessageHost create() {
		instance = new MessageHost();
		return instance;
	}

	public static Account getAccount(MessageHost host) {
		return host.account;
	}

	/** Shows the account's inbox in the main tabs. */
	public static void showAccount(Account account) {
		MenuScreen tabs = MailApp.getInstance().tabs;
		// Before the tabs or the page exist, this does nothing.
		if (tabs == null || instance == null) return;
		tabs.selectTab(account.accountId);
		// The inbox is drawn before the tabs are shown.
		instance.showFolder(1);
		Z7Socrates.show(tabs);
	}

	/** Shows the account's inbox with this mail of it open. */
	static void showMail(Account account, MailRecord header) {
		showAccount(account);
		// deliver looks the header up in the page's current store and opens nothing if that folder
		// does not hold it.
		if (instance != null) instance.deliver(header);
	}

	/** Selecting an account tab shows that account's folders. */
	public void setOption(int accountId, boolean draw) {
		super.setOption(accountId, draw);
		Account a = AccountManager.getAccountList().findAccount(accountId);
		// Only a change of account resets the position; selecting the same tab keeps the open
		// folder and message.
		if (a != account) {
			account = a;
			store = a == null ? null : a.getDataStores().getMailStore();
			folderId = 0;
			openIndex = -1;
		}
		finish();
	}

	/** Rebuilds the shown list from the store, on the event thread (which also rebuilds it when the page is shown). */
	public void finish() {
		onEventThread(new Runnable() {
			public void run() {
				showList();
			}
		});
	}

	private void showList() {
		if (store == null) return;
		if (folderId == 0) showFolders();
		else showFolder(folderId);
	}

	/** Shown again (e.g. back from the viewer): the read states and counters may have changed. */
	protected void onVisibilityChanged(int tab, boolean visible) {
		super.onVisibilityChanged(tab, visible);
		if (visible) showList();
	}

	/** The store changed: the folder list's counters or the shown folder's messages. */
	void refresh(Account a, int changedFolder) {
		if (a == account && (folderId == 0 || folderId == changedFolder)) finish();
	}

	private void showFolders() {
		folderId = 0;
		openIndex = -1;
		// Folders are listed by position, and commandAction maps a picked position back through
		// getFolder(pos), so both must use the same order.
		String[] names = new String[store.loadFolders(false).size()];
		for (int i = 0; i < names.length; i++) {
			Folder f = store.getFolder(i);
			names[i] = f.unreadCount > 0 ? f.getName() + " (" + f.unreadCount + ")" : f.getName();
		}
		setList(account.accountName, names);
	}

	void showFolder(int id) {
		if (store == null) return;
		// Looked up by folder id, not by position; an unknown id leaves the page as it is.
		Folder f = (Folder) store.loadFolders(false).get(id);
		if (f == null) return;
		folderId = id;
		String[] names = new String[f.getMessageCount()];
		for (int i = 0; i < names.length; i++) {
			MailRecord h = store.getHeaderById(f.getHeaderIdAt(i));
			// A missing header still gets an empty row, so row positions stay equal to positions
			// in the folder.
			names[i] = h == null ? "" : (h.unread ? "* " : "") + DateText.formatRelativeDate(h.date) + "  " + h.subject;
		}
		setList(f.getName(), names);
		// Reselects the message last opened when it is still in range.
		if (openIndex >= 0 && openIndex < names.length) list.setSelectedIndex(openIndex);
		addCommand(Commands.back);
		if (f.getMessageCount() > 0) addCommand(Commands.delete);
	}

	private void setList(String title, String[] names) {
		clearItems();
		list = new ChoiceItem2(title, names, new boolean[names.length], nextId(true), 3);
		list.setListener(this);
		addItem(0, list);
		resetCommands(); // added again in their order, Öppna first: it keeps the right soft key
		if (names.length > 0) addCommand(Commands.open);
		// The compose command is built once, with the label of the first account seen, and is kept
		// when the account changes.
		if (composeCommand == null && account != null) {
			composeCommand = new Command(account.getLocalizedCommand("commandCompose"), Command.SCREEN, 2);
		}
		if (composeCommand != null) addCommand(composeCommand);
		if (FlagTable.flags[15] && Config.attachmentsEnabled) addCommand(Commands.attachImage);
		addCommand(Commands.generalSettings);
		addCommand(Commands.minimize);
		rebuild();
	}

	public void onResult(FormBase form, FormItem item, int event) {
		// Event 8 from the list is handled like the Open command.
		if (item == list && event == 8) commandAction(Commands.open, this);
	}

	public void commandAction(Command c, Displayable d) {
		if (store == null) return;
		int pos = list == null ? -1 : list.getSelectedIndex();
		if (c == Commands.open && pos >= 0) {
			// In the folder list, the row position picks the folder, and its id opens it.
			if (folderId == 0) showFolder(store.getFolder(pos).id);
			else open(pos);
		} else if (c == Commands.back) {
			showFolders();
		} else if (c == Commands.delete && folderId != 0 && pos >= 0) {
			Folder f = (Folder) store.folders.get(folderId);
			MailRecord h = store.getHeaderById(f.getHeaderIdAt(pos));
			if (h != null) store.deleteMail(h);
			// Redrawn after delete; openIndex is left as it was.
			showFolder(folderId);
		} else if (c == Commands.attachImage) {
			Validator.startThread(new CameraLauncher(this, store));
		} else if (c == composeCommand) {
			Z7Socrates.show(new ComposeScreen(null, store));
		} else if (c == Commands.generalSettings) {
			MailApp.getInstance().resume();
		} else if (c == Commands.minimize) {
			MailApp.exitApp();
		}
	}

	/** Opens the message at pos of the shown folder in a viewer, in the background. */
	private void open(int pos) {
		Folder f = (Folder) store.folders.get(folderId);
		if (f == null || pos < 0 || pos >= f.getMessageCount()) return;
		MailRecord h = store.getHeaderById(f.getHeaderIdAt(pos));
		if (h == null) return;
		openIndex = pos;
		// Drafts (folder 4) open in the editor instead of the viewer; openIndex is still recorded.
		if (folderId == 4) {
			Z7Socrates.show(new ComposeScreen(h, store));
			return;
		}
		Alert progress = new Alert("\u00d6ppnar...", 128);
		ScreenBase.showAlert(progress);
		// The viewer is prepared on a background thread while the progress alert is up.
		Validator.startThread(new MessageViewerInitTask(this, h, new MessageViewer(), progress, false, false));
	}

	/** The viewer has the message: show it. */
	public static void onViewerReady(MessageHost host, MessageViewer view, boolean loading, MailRecord record) {
		Z7Socrates.show(view);
	}

	public boolean hasNext() {
		Folder f = store == null ? null : (Folder) store.folders.get(folderId);
		// Next goes down the list, to an older mail, since the folder is newest first.
		return f != null && openIndex >= 0 && openIndex + 1 < f.getMessageCount();
	}

	public boolean hasPrevious() {
		// Only the position is checked here; open checks the folder and bounds again.
		return store != null && folderId != 0 && openIndex > 0;
	}

	public void next() {
		if (hasNext()) open(openIndex + 1);
	}

	public void previous() {
		if (hasPrevious()) open(openIndex - 1);
	}

	/** A UI event registered for this page: an account to show or a header to open. */
	public void deliver(Object payload) {
		if (payload instanceof Account) {
			showAccount((Account) payload);
		} else if (payload instanceof MailRecord) {
			MailRecord h = (MailRecord) payload;
			Folder f = store == null ? null : (Folder) store.folders.get(h.folderId);
			if (f != null && f.indexOf(h.headerId) >= 0) {
				showFolder(h.folderId);
				open(f.indexOf(h.headerId));
			}
		}
	}
}
