package unnamed;

/**
 * Tells the mail page that a folder's content changed, so a shown list and counters follow the store.
 */
public final class ChangeNotifier {
	private static final ChangeNotifier instance = new ChangeNotifier();

	public static ChangeNotifier getInstance() {
		return instance;
	}

	public void dataChanged(Account account, int folderId, ItemKey key, boolean repaint) {
		MailApp app = MailApp.getInstance();
		MenuScreen tabs = app == null ? null : app.tabs;
		// Nothing happens when there is no app, no tabs, or the account's page is not a
		// MessageHost.
		ScreenBase page = tabs == null ? null : tabs.getHost(account.accountId);
		if (page instanceof MessageHost) {
			((MessageHost) page).refresh(account, folderId);
			// Repainting is done only on request, so several changes can end in a single repaint.
			if (repaint) ScreenBase.refreshDisplay();
		}
	}
}
