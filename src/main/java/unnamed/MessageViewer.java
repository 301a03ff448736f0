/*
 * Shows one stored mail message as a header block (date, sender for folder 1, To, Cc, attachment
 * count, subject) painted above a body text area, with menu commands that depend on the message's
 * folder, read state and meeting data. openMessage must run first: it loads the message from the
 * account's mail store, sets body, title, icon and commands, and the paint, key and command
 * handlers then rely on the fields it fills. A partly downloaded body is extended chunk by chunk
 * through scheduled tasks whose results arrive in onTaskFinished. Attachments are listed in a
 * form, checked for space and write access in saveAttachment, confirmed through dialogState-driven
 * prompts in handleDialogResult and fetched by startDownload, with progress and results reported
 * to onTransferEvent.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as its own command listener and as the listener for download tasks, transfer progress and
 * the directory chooser, so every callback reads and writes the same per-message fields.
 */
public final class MessageViewer extends BaseScreen implements TransferListener, AttachTarget, ChangeListener, CommandListener {

	Account account;
	/**
	 * Header record of the open message; its unread, pendingDelete and bodyPartial flags are
	 * changed here and written back to the mail store.
	 */
	MailRecord messageRef;

	/**
	 * Full message loaded by openMessage; the paint, key and command handlers read it without a
	 * null check.
	 */
	DeviceHolder mailMessage;
	/**
	 * Body size at open time in bytes, counted as two bytes per character; offsets for further
	 * body chunks start here.
	 */
	private int bodyLength;
	/**
	 * Full body size taken from the body info for multipart messages only; for other messages it
	 * stays 0, so neither the marker line nor the truncation note is added.
	 */
	private int fullSize;
	/**
	 * Row index of the subject, the last header row; FIRE on it shows the subject alone.
	 */
	private int lastLine;

	/**
	 * Screen that was current when the message opened; close and a confirmed delete return to it.
	 */
	Displayable returnScreen;

	/**
	 * Attachment entries read on the first FIRE on the attachment row; the choice item's selected
	 * index indexes into it.
	 */
	private ObjectSet attachments;
	/**
	 * Built once per viewer; later FIRE presses show the same form again.
	 */
	private FormBase attachmentList;
	/**
	 * Pending or running attachment download; set in saveAttachment and cleared on cancel, on a
	 * file that can't be opened, or on a declined rename. startDownload does nothing while it is
	 * null.
	 */
	private AttachmentDownloader downloader;
	private String[] attachmentNames;
	/**
	 * Directory chooser; saveAttachment reads the free space it reports.
	 */
	private AttachmentListener fileChooser;
	/**
	 * Attachment chosen by the last open or save; onTransferEvent reads its MIME type when the
	 * file is saved.
	 */
	FileAttachment currentAttachment;
	private String saveDirectory;
	private String attachmentFileName;

	/**
	 * Body chunks fetched so far; each successful chunk moves the next offset on by 5120 bytes.
	 */
	private int chunkIndex;
	/**
	 * Built in openMessage because its label comes from the account's localized text, unlike the
	 * shared Commands entries.
	 */
	private Command markUnreadCommand;

	public MessageViewer() {
		super(true);
	}

	/**
	 * Returns false, leaving commands untouched, when the message is missing from the store or the
	 * base screen rejects the body; otherwise fills every field the other handlers need.
	 */
	public final boolean openMessage(MailRecord messageRef, Account account) {
		super.selectedLine = super.visibleLines - 1;
		this.messageRef = messageRef;
		this.account = account;

		mailMessage = this.account.getDataStores().getMailStore()
				.fetchMail(this.messageRef.messageId,
						this.messageRef.folderId);
		if (mailMessage == null) {
			Logger.error("Mail not available for MessageViewer");
			return false;
		}

		String messageText = mailMessage.getBody();
		if (messageText == null) messageText = "";

		// Only multipart messages track sizes. Example: a 3000-character body gives bodyLength
		// 6000; with fullSize 12000 the log estimates 12000 / 5120 = 2 chunks and the marker line
		// is appended because more remains.
		if (mailMessage.isMultipart()) {
			DeviceInfo bi = mailMessage.getBodyInfo();
			bodyLength = messageText.length() << 1;
			fullSize = bi.getFullSize();
			Logger.info("Message added. Full size:" + fullSize
					+ " estimated chunks #" + (fullSize / 5120));
			if (fullSize > bodyLength) {
				messageText = messageText + "\n" + "Mer information >>";
			}
		}

		if (!super.setBody(messageText, true)) {
			return false;
		}

		markUnreadCommand = new Command(account.getLocalizedCommand("commandMarkUnread"), Command.SCREEN,
				8);

		// Set the title for this screen.
		String accountName = account.accountName;
		// With a 240-pixel width each title part gets (240 - 38) / 2 = 101 pixels.
		int limit = (getWidth() - 22 - 16) / 2;
		// An address longer than five characters is used as the title. Otherwise the part of the
		// email before '@' is shown, and each half is fitted to the limit of (width - 38) / 2
		// pixels.
		if (account.email != null && account.email.length() > 5) {
			setTitle(account.email);
		} else {
			int endIndex = account.email.indexOf('@');
			String accountEmail = account.email.substring(0,
					endIndex > 0 ? endIndex : account.email.length());
			accountEmail = IconLoader.fitText(accountEmail, limit, super.font);
			String accountDomain = IconLoader.fitText("@" + accountName, limit,
					super.font);
			setTitle(accountEmail + accountDomain);
		}

		// The title icon is set only when this exact account instance is still in the manager's
		// list; the loop stops at the first match.
		ObjectSet accounts = AccountManager.getAccountList().getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i) != this.account) continue;

			// get the icon resource string for the language
			int id = ResourceStrings.iconId(this.account.language);
			int generic_ISP_ID = ResourceStrings.iconId("generic_isp.png");
			// For the generic icon, ensureIcon runs first when pendingAction is 0, and
			// pendingAction is then packed into the id's bits from 16 upward.
			if (id == generic_ISP_ID) {
				if (this.account.pendingAction == 0)
					DisplayHelper
							.ensureIcon(AccountManager.getAccountList().getAccounts(), this.account);
				id |= (this.account.pendingAction << 16);
			}
			setTitleIcon(id);
			break;
		}

		// Next and previous commands follow whether the account's message host can move, and are
		// removed otherwise so commands left from an earlier message don't stay on the menu.
		MessageHost history = ((MessageHost) MailApp.getInstance().tabs
				.getHost(this.account.accountId));
		if (history.hasNext()) addCommand(Commands.nextItem);
		else removeCommand(Commands.nextItem);

		if (history.hasPrevious()) addCommand(Commands.previous);
		else removeCommand(Commands.previous);

		// Folder 2 gets no reply, forward, delete, read-toggle or add-contact commands; help and
		// close are added in every folder.
		if (this.messageRef.folderId != 2) {
			addCommand(Commands.reply);
			addCommand(Commands.replyAll);
			addCommand(Commands.forward);
			addCommand(Commands.delete);
		}
		addCommand(Commands.help);
		addCommand(Config.closeAsDialog ? Commands.closeDialog
				: Commands.close);

		if (this.messageRef.folderId != 2) {
			// Offers the opposite of the current read state; commandAction swaps the two commands
			// when toggled.
			addCommand(this.messageRef.unread ? Commands.markRead : markUnreadCommand);

			addCommand(Commands.addToContacts);
		}

		// Meeting request response commands
		if (this.messageRef.folderId == 1
				&& this.account.isCalendarEnabled()
				&& mailMessage.hasProperty(1054745)) {
			// When an exception entry exists its response status is used instead of the main
			// item's.
			Message cal = new Message(mailMessage
					.getProperty(1054745));
			Message child = cal.getException(0);
			if (child != null) cal = child;
			if (cal.containsKey(1055764)) {
				// Status 0, 1 or 2 with organizer data offers accept, decline and tentative;
				// status 6 offers only removal; other statuses add nothing. Without the key the
				// three responses are always offered.
				int reply = cal.getResponseStatusCode();

				BodyData bd = getBodyData(mailMessage);
				if (bd != null && (reply == 2
						|| reply == 0
						|| reply == 1)) {
					addCommand(Commands.accept);
					addCommand(Commands.notAccept);
					addCommand(Commands.tentative);
				} else if (reply == 6) {
					addCommand(Commands.removeFromCalendar);
				}
			} else {
				addCommand(Commands.accept);
				addCommand(Commands.notAccept);
				addCommand(Commands.tentative);
			}
		}

		// Starting the cursor at lineCount puts it past the header rows; paintContent draws the
		// header block and its highlight only while currentLine is below lineCount.
		super.currentLine = super.lineCount = countLines();
		lastLine = super.lineCount - 1;

		// Taken before this screen is shown, so it is the caller's screen.
		returnScreen = Z7Socrates.getCurrent();
		setCommandListener(this);

		Logger.notice("OPENED MESSAGE F:" + messageRef.folderId + " ID:"
				+ messageRef.messageId);
		return true;
	}

	/**
	 * Clears the background, recomputes visibleLines and resets the viewport, which only the
	 * header branch rebuilds. Example: a 200-pixel client area with a 14-pixel font gives 16-pixel
	 * lines and 12 visible lines.
	 */
	protected final void paintContent(Graphics g) {
		g.setColor(15662846);
		g.fillRect(0, 0, getWidth(), getClientHeight());
		int screenWidth = getWidth();
		int indent = IconLoader.getIndent(2);
		int index = 2;
		super.viewport = null;
		g.setColor(0);
		int lineHeight = super.font.getHeight() + 2;
		g.setFont(super.font);
		super.visibleLines = getClientHeight() / lineHeight;

		// Rows are drawn in the order countLines counts them, with the highlight band at
		// currentLine * lineHeight.
		if (super.currentLine < super.lineCount) {
			int cursorY = g.getTranslateY();
			g.setColor(11842740);
			g.fillRect(0, super.currentLine * lineHeight, getWidth(),
					lineHeight);
			g.setColor(0);
			g.drawString(DateText.formatRelativeDate(messageRef.date), indent, index,
					Graphics.TOP | Graphics.LEFT);
			index += lineHeight;

			String text;
			MailAddress address = mailMessage.getSender();

			// The sender row exists only in folder 1, matching the row countLines removes
			// elsewhere.
			if (messageRef.folderId == 1) {
				text = IconLoader.fitText("FR\u00c5N:"
						+ (address.getName() == null ? " <" + address.getAddress() + ">"
								: address.getName() + " <"
										+ address.getAddress() + ">"),
						getWidth(), g.getFont());
				g.drawString(text, indent, index, Graphics.TOP | Graphics.LEFT);
				index += lineHeight;
			}

			text = IconLoader.fitText("TILL:" + buildRecipients(0), getWidth(),
					g.getFont());
			g.drawString(text, indent, index, Graphics.TOP | Graphics.LEFT);
			index += lineHeight;

			text = IconLoader.fitText("Kopia:" + buildRecipients(1),
					getWidth(), g.getFont());
			g.drawString(text, indent, index, Graphics.TOP | Graphics.LEFT);

			index += lineHeight;
			// The attachment row depends on the header record's flag, while its count comes from
			// the loaded message's list.
			if (messageRef.hasAttachments) {
				text = mailMessage.getAttachmentList().size()
						+ " "
						+ (mailMessage.getAttachmentList().size() == 1 ? "Bifogad fil"
								: "Bifogade filer");

				g.drawString(text, indent, index, Graphics.TOP | Graphics.LEFT);
				index += lineHeight;
			}

			String subject = mailMessage.getSubject() == null ? ""
					: mailMessage.getSubject();
			text = IconLoader.fitText("\u00c4MNE:" + subject, getWidth(), g.getFont());
			g.drawString(text, indent, index, Graphics.TOP | Graphics.LEFT);
			index += lineHeight;
			// The line under the subject separates header from body; the body starts three pixels
			// below it.
			g.drawLine(0, index, screenWidth, index);

			index++;
			// The viewport spans all header rows from the current translate origin.
			super.viewport = new Viewport(0, cursorY, getWidth(), countLines()
					* lineHeight);
		}
		paintBody(g, index + 2, lineHeight, getClientHeight());
	}

	/**
	 * Returns recipient names and addresses as a concatenated string.
	 */
	private String buildRecipients(int index) {
		StringBuffer buffer = new StringBuffer();
		int count = mailMessage.getAddressCount(index);

		for (int i = 0; i < count; i++) {
			if (mailMessage.getRecipient(index, i).getName() != null)
				buffer.append(mailMessage.getRecipient(index, i).getName())
						.append(' ');
			buffer.append('<');
			buffer.append(mailMessage.getRecipient(index, i).getAddress());
			buffer.append('>');
			if (i + 1 < count) buffer.append("; ");
		}

		return buffer.toString();
	}

	/**
	 * Builds header text
	 * 
	 * @return headerText the message's header as text
	 */

	private String buildHeaderText() {

		StringBuffer headerText = new StringBuffer();
		String cr = "\n";
		/* date */
		headerText.append("Datum").append(":").append(" ");

		headerText.append(DateText.formatRelativeDate(messageRef.date));

		headerText.append(cr).append(cr);

		/* sender */
		if (messageRef.folderId == 1) {
			headerText.append("Fr\u00e5n").append(":").append(cr);
			if (mailMessage.getSender().getName() != null) headerText
					.append(mailMessage.getSender().getName());
			headerText.append(" <").append(
					mailMessage.getSender().getAddress()).append(">");

			headerText.append(cr).append(cr);
		}
		/* recipients */
		int recipCount = mailMessage.getAddressCount(0);

		if (recipCount > 0) {
			headerText.append("TILL").append(":").append(cr);
			for (int i = 0; i < recipCount; i++) {
				if (mailMessage.getRecipient(0, i).getName() != null)
					headerText.append(mailMessage.getRecipient(0, i).getName())
							.append(" ");
				headerText.append("<").append(
						mailMessage.getRecipient(0, i).getAddress()).append(
						">");
				if (i + 1 < recipCount) headerText.append("; ");
			}
			headerText.append(cr).append(cr);
		}
		/* CC recipients */
		if (mailMessage.getAddressCount(1) > 0) {
			headerText.append("Kopia").append(":").append(cr);
			int ccCount = mailMessage.getAddressCount(1);
			for (int i = 0; i < ccCount; i++) {
				if (mailMessage.getRecipient(1, i).getName() != null)
					headerText.append(mailMessage.getRecipient(1, i).getName())
							.append(" ");
				headerText.append("<").append(
						mailMessage.getRecipient(1, i).getAddress()).append(
						">; ");
			}
			headerText.append(cr).append(cr);
		}
		return headerText.toString();
	}

	/**
	 * Must match the rows paintContent draws. Example: folder 1 with attachments gives 5 + 1 = 6
	 * rows (date, sender, To, Cc, attachments, subject); another folder without attachments gives
	 * 5 - 1 = 4.
	 */
	private int countLines() {
		// Date, sender, to, cc and subject
		int lineCount = 3 + 2 * (1);
		if (messageRef.hasAttachments) {
			lineCount++;
		}
		if (messageRef.folderId != 1) {
			lineCount--;
		}
		return lineCount;
	}

	/**
	 * The main chain handles viewer commands; afterwards commands coming from the attachment list
	 * form are handled separately, only when files are enabled.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == Commands.closeDialog || command == Commands.back
				|| command == Commands.close) {

			// Close from the attachment list returns to this viewer; close from the viewer goes
			// back to returnScreen.
			Z7Socrates.show(displayable == this ? returnScreen : this);

		} else if (command == Commands.delete) {

			// Nothing is deleted yet: handleDialogResult deletes on OK for alert type 2 and clears
			// this flag on other answers.
			messageRef.pendingDelete = true;
			ScreenBase.showMessage("Ta bort meddelandet?",
					2, this);

		} else if (command == Commands.nextItem) {

			((MessageHost) MailApp.getInstance().tabs.getHost(
					account.accountId)).next();

		} else if (command == Commands.help) {

			DisplayHelper.openHelp("help");

		} else if (command == Commands.previous) {

			((MessageHost) MailApp.getInstance().tabs.getHost(
					account.accountId)).previous();

		} else if (command == Commands.reply ||
			command == Commands.replyAll ||	 command == Commands.forward) {

			// A copy with folderId -1 is composed, so the original record stays in its folder;
			// type 2 means reply, 5 reply all, 3 forward.
			MailRecord mr = new MailRecord(messageRef);
			mr.folderId = -1;

			if (command == Commands.reply) {
				mr.type = 2;
			} else if (command == Commands.replyAll) {
				mr.type = 5;
			} else {
				mr.type = 3;
			}

			ComposeScreen composeScreen = new ComposeScreen(mr, account
					.getDataStores().getMailStore());
			StringBuffer textBuffer = new StringBuffer();

			String bodyText = mailMessage.getBody();
			if (bodyText == null) bodyText = "";
			textBuffer.append(bodyText);

			// Indicate to user that this mail has been truncated
			if (fullSize > bodyLength + chunkIndex * 5120) {
				textBuffer.append("\r\n[Meddelandet trunkerades]");
			}

			String body = textBuffer.toString();
			composeScreen.quotedBody = body;
			Z7Socrates.show(composeScreen);

		} else if (command == Commands.addToContacts) {

			ContactRecord contact = ContactFactory.fromAddress(mailMessage.getSender());
			// A known contact is reported; a new one is confirmed only when the store returns OK,
			// and any other result shows nothing.
			if (AccountManager.getPlatform().getContactStore().contains(contact)) {
				ScreenBase.showMessage("Kontakten finns redan i telefonen");
			} else if (AccountManager.getPlatform().getContactStore().addContact(contact).equals(Result.OK)) {
				ScreenBase.showMessage("Kontakten har sparats i din telefonbok!");
			}

		} else if (command == Commands.markRead ||
				command == markUnreadCommand) {

			// Flips the flag, swaps the two commands, changes the folder's unread counter by one,
			// then saves folder and header so the mail list matches.
			messageRef.unread = !messageRef.unread;

			Folder f = (Folder) account.getDataStores()
					.getMailStore().folders.get(messageRef.folderId);
			if (messageRef.unread) {
				removeCommand(markUnreadCommand);
				addCommand(Commands.markRead);
				f.incrementUnread();
			} else {
				addCommand(markUnreadCommand);
				removeCommand(Commands.markRead);
				f.decrementUnread();
			}

			account.getDataStores().getMailStore().saveFolder(f);
			account.getDataStores().getMailStore().updateHeader(messageRef);

		} else if (command == Commands.accept ||
					command == Commands.tentative ||
						command == Commands.notAccept ||
							command == Commands.removeFromCalendar) {

			// Check validity for meeting accept/deny
			if (account.isCalendarEnabled()) {

				// Don't check validity when deleting mail from calendar
				if (command != Commands.removeFromCalendar) {
					// The organizer of the meeting does not need to respond
					BodyData organizer = getBodyData(mailMessage);
					// A response is refused when the account's address equals the organizer's;
					// removal skips this check.
					if (organizer != null && account.email.equals(organizer.getAddress())) {
						ScreenBase.showMessage("Som m\u00f6tesorganisat\u00f6r beh\u00f6ver du inte svara p\u00e5 m\u00f6tesf\u00f6rfr\u00e5gan.");
						return;
					}
				}

				// Code passed to MeetingResponseTask: 3 for accept, 5 for tentative, 4 for decline
				// or removal. With calendar disabled no command here does anything.
				int t = -1;
				if (command == Commands.accept) t = 3;
				else if (command == Commands.tentative) t = 5;
				else if (command == Commands.notAccept || command == Commands.removeFromCalendar)
					t = 4;

				Validator.startThread(new MeetingResponseTask(this, command, t));
			}
		}

		if (FlagTable.flags[15]
				&& Config.attachmentsEnabled
				&& displayable == attachmentList) {

			// Item 1 is the list added when the form was built; a plain ChoiceItem, used when
			// files are off or for folders 2 and 5, ends handling here.
			FormItem item = attachmentList.getItem(1);

			if (!(item instanceof ChoiceItem2)) return;

			ChoiceItem2 ci = (ChoiceItem2) item;

			if (command == Commands.fetch) {

				// A name containing ".jar" anywhere is refused while Config.blockJarFiles is set;
				// otherwise a directory chooser opens with this viewer as its result listener.
				if (ci.getValue().indexOf(".jar") != -1
						&& Config.blockJarFiles) {
					showMessage("Filtypen st\u00f6ds inte.");
				} else {
					this.fileChooser = new AttachmentListener(1);
					fileChooser.setResultListener(this);
					fileChooser.setTitle("V\u00e4lj katalog");
					fileChooser.open();
				}

			} else if (command == Commands.open) {

				currentAttachment = new FileAttachment((ConnectorSettings) attachments.elementAt(ci
						.getSelectedIndex()));

				String mt = currentAttachment.getMimeType().toLowerCase();
				String tmp = currentAttachment.getName();

				// Opening is allowed for audio or video with a supported media name and a
				// registered handler, for text and image MIME types, and for names recognised as
				// text or ending in ".txt"; the open then runs on its own thread.
				boolean ok = false;
				if ((mt.startsWith("audio") || mt.startsWith("video"))
						&& FileUtils.isSupportedMedia(tmp))
					if (MimeRegistry.findHandler(tmp.toLowerCase()) != null) ok = true;

				if (ok || mt.startsWith("text") || mt.startsWith("image")
						|| FileUtils.isTextFile(tmp)
						|| tmp.toLowerCase().endsWith(".txt")) ok = true;

				if (ok) {
					Validator.startThread(new OpenAttachment(this));
				} else {
					ScreenBase.showMessage("Det g\u00e5r inte att h\u00e4mta den"
							+ " bifogade filen eftersom enheten saknar st\u00f6d f\u00f6r den"
							+ " h\u00e4r filtypen.");
				}
			}
		}
	}

	/**
	 * Writes into a fresh file when files are enabled and a directory is set, otherwise into an
	 * in-memory ChunkBuffer; then builds the transfer config and submits the download task, all
	 * while holding the downloader's monitor.
	 */
	private void startDownload() {
		if (downloader != null) {
			synchronized (downloader) {
				OutputStream output = null;
				if (FlagTable.flags[15]
						&& Config.attachmentsEnabled
						&& downloader.directory != null
						&& downloader.directory.length() > 0) {

					try {
						FileHandle fh = AccountManager.getPlatform()
								.openFile(
										downloader.directory
												+ downloader.fileName,
										3);
						// An existing file is deleted here, which is how an accepted overwrite
						// prompt takes effect.
						if (fh.exists()) fh.delete();
						fh.prepare();
						downloader.fileHandle = fh;
						output = downloader.fileHandle.openOutputStream();
					} catch (IOException io) {
						Logger.error("AD.startD", io);
						// Without a file to write to there is nothing to download into.
						ScreenBase.showMessage("Det g\u00e5r inte att spara den bifogade filen h\u00e4r. F\u00f6rs\u00f6k i en annan mapp.");
						// Clearing the downloader lets a later save start over.
						downloader = null;
						return;
					}
				} else {
					output = new ChunkBuffer();
				}

				Account account = downloader.account;
				FileAttachment file = downloader.attachment;
				TransferSession originator = downloader.transferSession;
				TransportFactory transportFactory = account
						.getPushChannel();

				Transport transport = transportFactory.getTransport(
						originator.storeId, (byte) account.accountId,
						account.address);

				DeviceInfo info = file.getInfo();

				String name = file.getName();

				ChunkTransfer chunkTransfer = null;
				int totalSize = -1;
				ConnectorSettings config = null;
				SyncMap sh = account
						.getServiceItem(originator.storeId).getItemMap();
				// getItemId returns through a one-element array; the server id is sent with the
				// base file name and both sizes.
				int as[] = new int[1];
				sh.getItemId(originator, as);
				int serverId = as[0];
				config = new ConnectorSettings();
				config.put(1051665, name
						.substring(name.lastIndexOf('/') + 1));

				config.put(1051698, new Integer(info
						.getFullSize()));
				config.put(1051704, new Integer(info
						.getEstimatedSize()));
				config.put(1051649, new Integer(
						serverId));
				chunkTransfer = new ChunkTransfer(transport, config);

				chunkTransfer.session = originator;

				// The larger size is used so a low estimate can't end the transfer early. Example:
				// full 0 and estimated 40000 give 40000.
				totalSize = info.getFullSize() > info.getEstimatedSize() ? info
						.getFullSize()
						: info.getEstimatedSize();

				int DOWNLOAD_MAX_CHUNK_SIZE = 32 * 1024;

				downloader.task = TaskScheduler.submitAttachmentDownload(chunkTransfer, account, output,
						0, totalSize, DOWNLOAD_MAX_CHUNK_SIZE, downloader);
				chunkTransfer.taskToken = downloader.task;
			}

			// Shown after the monitor is released; onTransferEvent replaces "(0%)" as progress
			// arrives.
			final Alert progressAlert = new Alert("H\u00e4mtar", 256);
			progressAlert.setText("(0%)");
			// The downloader owns the alert, so its cancel command stops the download.
			progressAlert.setPayload(downloader);
			progressAlert.setListener(this);
			showAlert(progressAlert);
			Z7Socrates.show(this);
		}
	}

	/**
	 * Handle interaction from a dialog.
	 * 
	 * @param command
	 *            command received from dialog
	 * @param alert
	 *            alert shown with user input
	 */
	public final void handleDialogResult(Command command, Alert alert) {
		// Cancel button in alert dialog
		if (command == Commands.cancel
				&& alert.getPayload() instanceof MessageHost) {
			ScrollState scrollState = super.scrollState;
			scrollState.requested = true;
		} else if (downloader != null && alert.getPayload() == downloader && command == alert.cancelCommand) {

			// Attachment downloads
			TaskScheduler.cancelTaskById(downloader.task);
			Task task = TaskScheduler.getTaskById(downloader.task);
			if (task != null) {
				ChunkTransfer transfer = (ChunkTransfer) task
						.getParam(8);
				if (transfer != null) transfer.close();
			}
			if (task != null) TaskScheduler.setTaskStatus(task, 3);

			dismissAlert(alert);
			alert.setPayload(null);
			downloader = null;

		} else if (command == alert.okCommand) {
			// Attachment saving maybe with name change on duplicate
			if (super.dialogState == 1) {
				dismissAlert(alert);
				super.dialogState = 0;
				startDownload();
			} else if (super.dialogState == 2) {
				dismissAlert(alert);
				super.dialogState = 0;
				try {
					this.attachmentFileName = FileUtils.resolveFileName(
							saveDirectory, localFileName(currentAttachment.getName()));
					downloader.directory = this.saveDirectory;
					downloader.fileName = this.attachmentFileName;
					startDownload();
				} catch (Exception e) {
					Logger.warn("Failed new name save " + e);
					showMessage("Det g\u00e5r inte att \u00f6ppna den bifogade filen");
				}
			} else if (super.dialogState != 0) {
				super.handleDialogResult(command, alert);
			}
			// Type 2 is the delete confirmation from commandAction; the message is removed from
			// the store and the viewer closes.
			if (alert.type == 2) {
				if (messageRef.pendingDelete) {
					account.getDataStores().getMailStore().deleteMail(messageRef);
					dismissAlert(alert);
					Z7Socrates.show(returnScreen);
				}
			}

		} else {
			// Remove alert in all cases unless special condition is met
			boolean remove = true;

			// Declining overwrite leads to the rename prompt instead of closing; declining the
			// rename abandons the download; other non-zero states go to the base class.
			if (super.dialogState == 1) {
				// DUPLICATE prompt for duplicate file
				super.dialogState = 2;
				remove = false;
				dismissAlert(alert);
				ScreenBase.showMessage(
						"Det finns redan en fil med samma namn. Vill du spara den med ett nytt namn?",
						32, this);
			} else if (super.dialogState == 2) {
				super.dialogState = 0;
				downloader = null;
			} else if (super.dialogState != 0) {
				super.handleDialogResult(command, alert);
				dismissAlert(alert);
				return;
			}

			// Any other closing answer also cancels a pending delete request.
			if (remove) {
				dismissAlert(alert);
				messageRef.pendingDelete = false;
			}
		}
	}

	/**
	 * Returns the default command for this screen.
	 */
	protected final Command getDefaultCommand(int index) {
		// Delete is returned for every index.
		return Commands.delete;
	}

	/**
	 * Handle the keys pressed for this screen.
	 */
	protected final boolean handleGameKey(int keyCode) {
		// Back key closes the viewer
		if (ScreenBase.isBackKey(keyCode)) {
			commandAction(Commands.close, this);
			return false;
		}

		int key = getGameAction(keyCode);

		if (key == FIRE) { // Open header, subject or attachments

			int newCursor = super.currentLine;
			// Outside the inbox there is no sender row, so the cursor is shifted by one to match
			// the inbox's row numbers.
			if (messageRef.folderId != 1) newCursor++;

			// Row 4 in folder-1 numbering is the attachment row.
			if (messageRef.hasAttachments && newCursor == 4) {

				this.attachments = mailMessage.getAttachmentList();
				int count = attachments.size();

				if (count > 0 && attachmentList == null) {

					attachmentNames = new String[count];
					String[] sizes = new String[count];

					for (int i = 0; i < count; i++) {
						final FileAttachment file = new FileAttachment(
								(ConnectorSettings) attachments.elementAt(i));
						DeviceInfo info = file.getInfo();
						int size = Math.max(info.getFullSize(), info
								.getEstimatedSize());
						// Rounds to the nearest kilobyte with at least 1: 300 bytes give "1K",
						// 1600 bytes give (1600 + 512) / 1024 = "2K".
						size = Math.max(1, (size + 512) / 1024);
						sizes[i] = String.valueOf(size) + "K";
						attachmentNames[i] = file.getName();
					}

					attachmentList = new FormBase(this);
					attachmentList.setTitle("Lista \u00f6ver bifog. filer");

					FormItem item;
					// A multi-select list with the first entry checked and a Fetch command is used
					// only when files are enabled and the folder is neither 2 nor 5; otherwise a
					// read-only list is shown.
					if (FlagTable.flags[15]
							&& Config.attachmentsEnabled
							&& messageRef.folderId != 2
							&& messageRef.folderId != 5) {
						boolean[] checked = new boolean[count];
						checked[0] = true;
						item = new ChoiceItem2("Lista \u00f6ver bifog. filer",
								attachmentNames, sizes, checked, attachmentList
										.nextId(true),
								1);
						attachmentList.addCommand(Commands.fetch);
					} else {
						item = new ChoiceItem(null, attachmentNames, sizes,
								0, attachmentList
										.nextId(true));
					}
					attachmentList.addItem(1, item);

					attachmentList.addCommand(Commands.back);
					attachmentList.setCommandListener(this);
				}
				Z7Socrates.show(attachmentList);
			} else {
				// The subject test uses the raw cursor because lastLine already reflects this
				// folder's rows; shifted rows 0 to 3 open the full header text.
				if (super.currentLine == lastLine) {
					BaseScreen.showText("\u00c4mne", "\u00c4mne:\n"
							+ mailMessage.getSubject(), this);
					return false;
				} else if (newCursor == 1 || newCursor == 2 || newCursor == 3
						|| newCursor == 0) {
					BaseScreen.showText("Sidhuvud", buildHeaderText(), this);
				}
			}
			return false;
		} else if (key == LEFT) {

			MessageHost history = (MessageHost) MailApp
					.getInstance().tabs.getHost(account.accountId);
			if (history.hasPrevious()) history.previous();

		} else if (key == RIGHT) {

			MessageHost history = (MessageHost) MailApp
					.getInstance().tabs.getHost(account.accountId);
			if (history.hasNext()) history.next();
		}
		return super.handleGameKey(keyCode);
	}

	/**
	 * Saves the selected attachment into the given folder.
	 */
	public final void saveAttachment(String path) {
		FormItem item = attachmentList.getItem(1);

		if (!(item instanceof ChoiceItem2)) {
			Logger.error("ERROR: Cannot open attachments");
			return;
		}

		if (FlagTable.flags[15]
				&& Config.attachmentsEnabled) {
			// The path is registered with the platform before the file URL is built.
			AccountManager.getPlatform().setRoot(10, path);
			saveDirectory = "file:///" + path;
			if (!saveDirectory.endsWith("/")) saveDirectory += "/";
		} else {
			saveDirectory = "";
		}

		final ChoiceItem2 ci = (ChoiceItem2) item;
		currentAttachment = new FileAttachment((ConnectorSettings) attachments.elementAt(ci
				.getSelectedIndex()));

		long availableSize;
		boolean finalTry = true;

		if (FlagTable.flags[15]
				&& Config.attachmentsEnabled) {
			availableSize = fileChooser.getAvailableSize();
		} else {
			System.gc();
			// Without file storage the download goes to memory, so 350 KiB stays reserved.
			// Example: 1,000,000 bytes free leave 641,600, and a 700,000-byte attachment is
			// refused.
			availableSize = Runtime.getRuntime().freeMemory() - 350 * 1024;
		}

		DeviceInfo info = currentAttachment.getInfo();

		final int fullsize = info.getFullSize();
		final int estsize = info.getEstimatedSize();

		final int maxsize = fullsize > estsize ? fullsize : estsize;

		// Check the size
		Logger.notice("Available size: " + availableSize);
		Logger.notice("Max size of est and full sizes: " + maxsize);

		if (maxsize > availableSize) {

			// Didn't fit
			finalTry = false;

			Z7Socrates.show(attachmentList);

			if (FlagTable.flags[15]
					&& Config.attachmentsEnabled) {

				ScreenBase
						.showMessage("Det finns inte tillr\u00e4ckligt med ledigt minne"
								+ " f\u00f6r att den bifogade filen ska kunna sparas i katalogen.");
			} else {

				ScreenBase
						.showMessage("Den bifogade filen \u00e4r f\u00f6r stor. Det finns "
								+ "inte tillr\u00e4ckligt med ledigt minne f\u00f6r att "
								+ "h\u00e4mta filen.");
			}
		}

		if (!finalTry) return;

		try {
			// Only the last path part of the attachment name is used in the local file name.
			attachmentFileName = localFileName(currentAttachment.getName());
			downloader = new AttachmentDownloader(saveDirectory,
					attachmentFileName, account, currentAttachment, messageRef
							.getItemKey(), this);

			// Any write status other than 1 refuses the folder.
			if (Config.attachmentsEnabled
					&& FileUtils.getWriteStatus(saveDirectory
							+ attachmentFileName, 3) != 1) {
				ScreenBase
						.showMessage("Det g\u00e5r inte att spara den bifogade filen h\u00e4r. F\u00f6rs\u00f6k i en annan mapp.");
				return;
			}

			// An existing file starts the overwrite prompt with dialogState 1; the answer is
			// handled in handleDialogResult.
			if (FlagTable.flags[15]
					&& Config.attachmentsEnabled
					&& FileUtils.fileExists(saveDirectory + attachmentFileName)) {
				super.dialogState = 1;
				ScreenBase.showMessage("Filen finns redan. Vill du ers\u00e4tta den?",
						32, this);
				return;
			}

			startDownload();
		} catch (SecurityException se) {
			ScreenBase
					.showMessage("Exempelappen m\u00e5ste ha "
							+ "f\u00e5tt r\u00e4tt beh\u00f6righet f\u00f6r att kunna f\u00e5 "
							+ "\u00e5tkomst till filer. Ange inst\u00e4llningar f\u00f6r "
							+ "fil\u00e5tkomst och f\u00f6rs\u00f6k igen.");
		} catch (NullPointerException npe) {
			Logger.error("NPE!!!", npe);
		}
		return;
	}

	/**
	 * Fetches the next chunk of the message body.
	 */
	protected final void loadRemainingChunks(int currentCount) {

		int chunkOffset = bodyLength + (chunkIndex * 5120);

		int task = TaskScheduler.submitMailBodyDownload(
				new ChunkBuffer(), account, messageRef, mailMessage, chunkOffset,
				5120, this);

		ScreenBase.showAlert(new Alert("V\u00e4nta...", 256, task));
	}

	/**
	 * Returns the last path component of an attachment name.
	 */
	private static String localFileName(String name) {
		if (name == null) return null;
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	/**
	 * Reads the body data from the message property, falling back to its first exception entry;
	 * null when the property is absent or neither holds data.
	 */
	private static BodyData getBodyData(DeviceHolder message) {
		if (!message.hasProperty(1054745)) return null;
		Message data = new Message(message.getProperty(1054745));
		BodyData bd = data.getBodyData();
		if (bd == null) {
			Message m = data.getException(0);
			if (m != null) bd = m.getBodyData();
		}
		return bd;
	}

	/**
	 * Called when a download task changes state.
	 */
	public final void onTaskFinished(Task task, Result status) {

		ChunkBuffer buffer;
		switch (task.getType()) {
		case 27:

			Logger.debug(" !!! Attachment download task notification in MessageViewer - wrong place!");
			// For type 27 only the output stream in parameter 6 is closed.
			OutputStream os = (OutputStream) task.getParam(6);

			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 29:
			if (Result.isSuccess(status)) {
				chunkIndex++;
				buffer = (ChunkBuffer)
					task.getParam(6);

				String messageBody = mailMessage.getBody();
				if (messageBody == null)
					messageBody = "";

				byte[] bytes = buffer.getBytes();
				int bLen = buffer.size();
				// Two bytes per character, so an odd trailing byte is dropped. Example: bytes
				// 0x41, 0x00 give 'A'.
				char[] tmp = new char[bLen >> 1];

				// Two bytes per character, low byte first
				for (int a = 0, b = 0; a < tmp.length; a++, b = (a << 1)) {
					tmp[a] = (char) ((bytes[b] & 0xFF)
							+ (((bytes[b + 1]) & 0xFF) << 8));
				}

				String currentChunk = new String(tmp);

				try {
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				int currentCount = messageBody.length()
						+ currentChunk.length();

				StringBuffer mergedBody = new StringBuffer(currentCount);
				mergedBody.append(messageBody);
				mergedBody.append(currentChunk);

				int fullSize = mailMessage.getBodyInfo().getFullSize();

				try {
					mailMessage.setBody(mergedBody.toString());

					// The body counts as complete once doubled characters reach the full size.
					// Example: 6000 characters against 12000 bytes clears bodyPartial.
					if (fullSize <= currentCount << 1)
						messageRef.bodyPartial = false;

					account.getDataStores().getMailStore().storeHeaderData(messageRef, mailMessage);
					account.getDataStores().getMailStore().updateHeader(messageRef);
					Logger.warn("Mail body chunk downloaded"
						+ " and saved to MailDataStore");
				} catch (Exception e) {
					Logger.error("MessageViewer.chunkDownloaded, m_fullSize="
							+ fullSize + " m_currChunk=" + chunkIndex, e);
				}

				StringBuffer output = new StringBuffer(currentChunk);
				// Uses the field set in openMessage, not the local read above; the marker line is
				// added again while more chunks remain.
				if (this.fullSize > bodyLength + (chunkIndex * 5120)) {
					output.append("\n").append("Mer information >>");
				}

				appendText(output.toString(), true);

				ScreenBase.dismissDialog();
			} else {
				// On failure only the wait alert of type 256 is closed; chunkIndex stays the same,
				// so the same chunk is requested again next time.
				ScreenBase.closeAlerts(new int[]{
					256
				});
			}
			break;
			default:
		 	    break;
		}
	}

	/**
	 * Implementation of TransferListener.
	 */
	public final void onTransferEvent(Result status, int type, TransferSession session, final int progress, final int total) {

		if (Result.OK.equals(status)) {
			ScreenBase.dismissDialog();
			FileSaver attachSaver = new FileSaver(currentAttachment
					.getMimeType(), saveDirectory + attachmentFileName, Z7Socrates
					.getCurrent());
			if (attachSaver.save() != 0)

				ScreenBase.showMessage("Vill du \u00f6ppna den bifogade filen?",
						16, attachSaver);
			else {
				String[] args = new String[2];
				int sl = attachSaver.path.lastIndexOf('/');
				args[0] = attachSaver.path.substring(sl + 1);
				args[1] = attachSaver.path.substring("file:///".length(), sl);

				ScreenBase.showMessage(ErrorBuilder.format(
								"Den bifogade filen {0} sparas i {1}", args),
						512, null);
			}
			return;
		} else if (Result.IN_PROGRESS.equals(status)) {
			final Alert alert = ScreenBase.getCurrentAlert();
			// Example: 16384 of 65536 bytes shows "(25%)"; a total of 0 leaves the text unchanged
			// and avoids dividing by zero.
			if (alert != null && alert.type == 256 && total > 0) alert.setText("(" + Integer.toString(progress * 100 / total) + "%)");
			return;
		} else if (!Result.CANCELED.equals(status) && Result.isError(status)) {
			ScreenBase.closeAlerts(new int[] { 256 });
		}
	}
}
