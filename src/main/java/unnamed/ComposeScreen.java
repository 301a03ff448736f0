/*
 * Builds and runs the mail compose form for brand-new mail, replies, reply-all, forwards and
 * reopened drafts. The constructor derives the message holder, subject, heading, quoted original
 * text and title from the MailRecord, then buildFields lays out items at fixed slots: 1 To, 2 Cc,
 * 3 Bcc, 4 separator, 5 subject, 6 body, 7 original text, 8 attachments and 9 the original's
 * attachments. commandAction dispatches back, save, send, contact search, quick replies and
 * attachment deletion, and handleDialogResult finishes confirmations using the state byte, which
 * holds the draft type except while the discard question (4) is open. Saving runs saveFields, then
 * updateDraft rebuilds the message from the field texts, then the store writes it.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ComposeScreen extends FormBase implements ResultCallback, CommandListener, AttachTarget {

	/** Keep reference to mail store. */
	MailDataStore mailStore;

	/** Original mail text. */
	private String originalText;

	/** Attachments of the forwarded original. */
	ObjectSet originalAttachments;

	/** New attachments. */
	ObjectSet attachments;
	
	/** Message being composed. */
	DeviceHolder message;

	/** Header of the message being composed. */
    MailRecord draft;
    
	/** Body. */
	String body;

	/** State. */
	byte state = 0;
	
	/** Is new mail? */
	boolean isNewMessage;
	
	String quotedBody;
	
	/**
	 * Constructor.
	 * @param record MailRecord
	 * @param mailStore MailDataStore
	 */
	public ComposeScreen(final MailRecord record, final MailDataStore mailStore) {
        // The form is bound to the display returned by Z7Socrates.getCurrent().
        super(Z7Socrates.getCurrent());

		this.mailStore = mailStore;

        // Starts as an empty set so updateAttachmentField, called from buildFields, can iterate it
        // even for brand-new mail.
        this.attachments = new ObjectSet();
		this.originalAttachments = null;
        
		// A non-null record is either a header not yet stored (folderId -1: new reply, forward or
		// mail) or a mail already in a folder that is reopened.
		if (record != null) {
            draft = record;
            
			// Built from the header first; for a stored mail it is replaced by the fetched copy in
			// the edit branch below.
			message = MailDataStore.createMailFromHeader(draft);
			Hashtable params = new Hashtable();
			params.put("{0}", draft.subject != null ? draft.subject : "");
			params.put("{1}", draft.to != null ? draft.to : "");
			params.put("{2}", DateText.formatRelativeDate(draft.date));
			DeviceHolder original = null;
			String prefix, srcSubject = "", srcBody = "";
			// A referenceId other than -1 names the original; its header and then the full mail
			// are looked up, and either may be null, which leaves srcBody and srcSubject empty.
			if (draft.referenceId != -1) {
                MailRecord header = this.mailStore.getHeaderById(draft.referenceId);
                original = header == null ? null : this.mailStore.fetchMail(header.messageId, header.folderId);
				if (original != null && original.getBody() != null) {
					srcBody = original.getBody();
				}
				if (original != null && original.getSubject() != null) {
					srcSubject = original.getSubject(); // avoid NPE
				}
                // Example: a 350-character body keeps its first 200 characters plus the truncation
                // notice, while a body of 200 or fewer characters is kept whole.
                if (srcBody.length() > 200) {
                    originalText = srcBody.substring(0, 200);
                    originalText += "\n\n[Meddelandet trunkerades]";
                } else {
                    originalText = srcBody;
                }
			}
			// folderId -1 marks a header that was never stored; it is placed in folder 4, the same
			// folder brand-new mail and saveDraft use.
			if (draft.folderId == -1) {
                draft.folderId = 4;
				isNewMessage = true;
				// Type 2 is reply, 5 is reply all
				if ((draft.type == 2 ||
					 draft.type == 5) && original != null) {
					// A reply goes to every reply-to address of the original, or to its sender
					// when it lists none.
					int count = original.getReplyCount();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							message.addAddress(0, original.getReplyAddress(i));
						}
					} else {
						message.addAddress(0, original.getSender());
					}
					if (draft.type == 5) { // Is a Reply All call, set recipients and CCs.
						// Reply all also copies the original To list, skipping the sender and any
						// entry equal to the account's own address, then copies Cc minus the
						// sender and that address.
						count = original.getAddressCount(0);
						// Example: with the original To list holding the account's own address and
						// B, sent by S, only B is copied to the To list; the Cc loop filters the
						// same way.
						for (int i = 0; i < count; ++i) {
							if (!this.mailStore.getAccount().email.equals(original.getRecipient(0, i).getAddress()) &&
								!original.getSender().getAddress().equals(original.getRecipient(0, i).getAddress())) {
								message.addAddress(0, original.getRecipient(0, i));
							}
						}
						count = original.getAddressCount(1);
						for (int i = 0; i < count; ++i) {
							if (!this.mailStore.getAccount().email.equals(original.getRecipient(1, i).getAddress()) &&
								!original.getSender().getAddress().equals(original.getRecipient(1, i).getAddress())) {
								message.addAddress(1, original.getRecipient(1, i));
							}
						}
					}
					this.setHeading("Svara");
					prefix = "Sv: ";
				} else if (draft.type == 3) { // forward
					this.setHeading("Vidarebefordra");
					prefix = "VB: ";
					draft.to = "";
				} else {
					prefix = "";
					message.setSubject(draft.subject);
				}
				// The prefix check ignores case, so an original subject "SV: Möte" stays as it is
				// while "Möte" becomes "Sv: Möte"; with the empty prefix of a plain new mail the
				// original subject is taken unchanged.
				if (original != null) {
					if (!srcSubject.toLowerCase().startsWith(prefix.toLowerCase())) {
						draft.subject = prefix + srcSubject;
						message.setSubject(prefix + srcSubject);
					} else {
                        draft.subject = srcSubject;
						message.setSubject(srcSubject);
					}
				}
				// A new reply or forward starts with an empty body; the original text is shown in
				// its own read-only item.
				body = "";
			} else { // Edit draft, outbound, etc
				isNewMessage = false;
				// Reopened mail uses the stored copy, falling back to one built from the header
				// when the fetch returns null.
				message = this.mailStore.fetchMail(draft.messageId, draft.folderId);
				if (message == null) message = MailDataStore.createMailFromHeader(draft);
                body = message.getBody() != null ? message.getBody() : "";
                if (draft.type == 2 ||
                	draft.type == 5) {
                	this.setHeading("Svara");
                } else if (draft.type == 3) {
                	this.setHeading("Vidarebefordra");
                } else {
                	this.setHeading(this.mailStore.getAccount().getLocalizedCommand("commandCompose"));
                } 
				// Attachments already on the stored mail are kept so saving again does not drop
				// them.
				attachments = message.getAttachmentList() != null ? message.getAttachmentList() : new ObjectSet();
			}
		} else { // Composing new mail
			isNewMessage = true;
            // A brand-new mail gets a fresh header for folder 4 and, with message left null, its
            // subject field is read from this header.
            draft = new MailRecord((short) 4);
			body = "";
			this.setHeading(this.mailStore.getAccount().getLocalizedCommand("commandCompose"));
		}
		Account account = this.mailStore.getAccount();
       	// An address longer than 5 characters is shown as the title. Otherwise the title is
       	// the local part of the address and "@" plus the account name, each fitted into half of
       	// the width left after 38 pixels.
       	if (account.email != null && account.email.length() > 5) {   
       		this.setTitle(account.email);
       	} else {
			String accountName = account.accountName;
			// Example: on a 240-pixel-wide form, width is 202 and each half gets 101 pixels for
			// fitText.
			int width = this.getWidth() - 22 - 16;
			int half = width / 2;
			// When '@' is missing or is the first character, the whole address is used as the
			// local part.
			int indexAtSign = account.email.indexOf('@') > 0 ? account.email.indexOf('@') : account.email.length();
			String address = account.email.substring(0, indexAtSign);
			String part1 = IconLoader.fitText(address, half, ScreenBase.titleFont);
			String accountName1  = "@" + accountName;
			String part2 = IconLoader.fitText(accountName1, half, ScreenBase.titleFont);
			String longTitle = part1 + part2;
    		this.setTitle(longTitle);
       	}
		// Only when the language maps to the same icon id as the generic ISP icon is pendingAction
		// packed into the bits from 16 up; for example pendingAction 2 adds 2 << 16 to the icon
		// id.
		int icon;
		if ((icon = ResourceStrings.iconId(this.mailStore.getAccount().language)) == 
			ResourceStrings.iconId("generic_isp.png")) {
			if (account.pendingAction == 0) {
                DisplayHelper.ensureIcon(AccountManager.getAccountList().getAccounts(), account);
			}
            icon = icon | (account.pendingAction << 16);
		}
		this.setTitleIcon(icon);
		// state starts as the draft type; saveFields writes it back into draft.type, and the
		// dialog handling restores it after a declined discard.
		state = draft.type;
		buildFields();
		// Offered at form level until a Bcc field exists; addBccField removes it again.
		this.addCommand(Commands.addBccRecipient);
		this.setCommandListener(this);
    }
	
	/**
	 * Check if mail has contents.
	 * @return boolean
	 */
	private final boolean hasContent() {
		// Slots 1, 2, 5 and 6 are always created by buildFields, while slot 3 may be empty because
		// a Bcc field with no addresses is not built.
		boolean hasContent = this.getItem(1).text.length() > 0 ||
							 this.getItem(5).text.length() > 0 ||
				       		 this.getItem(2).text.length() > 0 ||
				       	    (this.getItem(3) != null && this.getItem(3).text.length() > 0) ||
						 	 this.getItem(6).text.length() > 0;
		// The attachment field only exists under the same two flags that buildFields checks, so it
		// is read only then.
		if (FlagTable.flags[15] && Config.attachmentsEnabled) {
			hasContent = hasContent || this.getItem(8).text.length() > 0;
		}
		return hasContent;
	}
	
	/**
	 * Add recipient address field.
	 * @param index int
	 * @param type type of recipient (To, CC or BCC)
	 * @param label
	 */
	private final void addAddressField(final int index, final int type, final String label) {
		// Example: recipients "a@x" and "b@y" become the text "a@x;b@y;"; recipients with an empty
		// address are skipped.
		int nextIndex = this.nextId(true);
		TextFieldItem field = null;
		StringBuffer addresses = new StringBuffer();
		if (message != null) {
			int count = message.getAddressCount(type);
			String email;
			for (int i = 0; i < count; ++i) {
				if ((email = message.getRecipient(type, i).getAddress()).length() > 0) {
					addresses.append(email).append(';');
				}
			}
		}
		// An empty BCC recipient gets no field
		if (index != 3 || addresses.length() > 0) {
			field = new TextFieldItem(nextIndex, label, addresses.toString(), 2, 524288, -5, true);
			if (!Config.fullKeyboard) {
				field.setHint("MIDP_LOWERCASE_LATIN");
			}
			field.addCommand(Commands.contactSearch);
			field.addCommand(Commands.addBccRecipient);
		}
		// For an empty Bcc list field is still null here, and that null is what the getItem(3) !=
		// null checks elsewhere test for.
		this.addItem(index, field);
	}

	/**
	 * Populate screen fields.
	 */
	private final void buildFields() {
		// The second argument is the recipient type read from the message: 0 To, 1 Cc, 2 Bcc.
		this.addAddressField(1, 0, "TILL");
		this.addAddressField(2, 1, "Kopia");
		this.addAddressField(3, 2, "Hemlig kopia");
		TextFieldItem subjectField = null;
		// The same nextIndex value is passed to every item created in this method.
		int nextIndex = this.nextId(true);
        subjectField = new TextFieldItem(nextIndex, "Ämne", message != null ?
									     	message.getSubject() : draft.subject.trim(), 
									     	2, 524288, -5, true);
        subjectField.addCommand(Commands.quickReplies);
		this.addItem(5, subjectField);
		this.addItem(4, new FormItem(nextIndex));
		TextFieldItem bodyField = new TextFieldItem(nextIndex, "Meddelandetext", body, 4, 524288, -5, true);
		bodyField.addCommand(Commands.quickReplies);
		this.addItem(6, bodyField);
		// The original's text is only shown when the draft refers to one, and it cannot be edited.
		if (draft.referenceId != -1) {
			TextFieldItem original = new TextFieldItem(nextIndex, "Originalmeddelande", originalText, 4, 524288, -5, true);
			original.setEditable(false);
			this.addItem(7, original);
		}
		// setAttachments and the delete-attachments command check the same two flags before
		// touching slot 8, because the item only exists under them.
		if (FlagTable.flags[15] && Config.attachmentsEnabled) {
			TextFieldItem field = new TextFieldItem(nextIndex, "Bifogade filer", "", 
			   					 1, 0, -1, true);
			field.setListener(this);
			this.addItem(8, field);
			this.updateAttachmentField();
		}
		// For a forward the original header is looked up again and, if it has attachments, the
		// full mail is fetched to list them with every file pre-selected.
		if (state == 3) { // Forward: offer the original's attachments.
			originalAttachments = null;
			Vector prevAttachments = null;
			MailRecord original = this.mailStore.getHeaderById(draft.referenceId);
			if (original != null && original.hasAttachments) {
				DeviceHolder full = mailStore.fetchMail(original.messageId, original.folderId); // Fetch full record with attachments.
				prevAttachments = full == null ? null : full.getAttachmentList();
			}
			if (prevAttachments != null) {
				originalAttachments = new ObjectSet();
				FileAttachment x;
				String[] fileNames = new String[prevAttachments.size()];
				for (int i = 0; i < prevAttachments.size(); i++) {
					x = new FileAttachment((ConnectorSettings) prevAttachments.elementAt(i));
                    originalAttachments.add(x);
					fileNames[i] = x.getName();
				}
				boolean[] selected = new boolean[fileNames.length];
				for (int i = 0; i < selected.length; i++) {
					selected[i] = true;
				}
				ChoiceItem2 attachments = new ChoiceItem2("Filer bifog. till originalm.", fileNames, selected, nextIndex, 2);
				attachments.setListener(this);
				this.addItem(9, attachments);
			}
		}
		if (draft.type == 2 ||
		    draft.type == 5) {
			this.setFocus(6); // Focus message body
		} else if (draft.type == 3) {
			this.setFocus(1); // Focus addressline
		}
		this.addCommand(Commands.back);
	}

    /**
     * Update the send and save commands when shown.
     */
    protected final void showNotify() {
    	super.showNotify();
        // Runs each time the form is shown, for example after returning from contact search: send
        // needs text in a recipient field, save needs any content.
        if (this.getItem(1).text.length() > 0 || 
            this.getItem(2).text.length() > 0 || 
           (this.getItem(3) != null && this.getItem(3).text.length() > 0)) {
            this.addCommand(Commands.send);
        } else {
            this.removeCommand(Commands.send);
        }
        if (this.hasContent()) {
        	this.addCommand(Commands.save);
        } else {
            this.removeCommand(Commands.save);
        }
    }

    /**
     * Update attachments.
     * @param list ObjectSet
     */
    public final void setAttachments(final ObjectSet list) {
		if (FlagTable.flags[15] && Config.attachmentsEnabled) {
	        attachments = list;
	        updateAttachmentField();
	        // Notify target.
		}
    }
    
    /**
     * Show the attachment file names, dropping entries without a path.
     */
    private final void updateAttachmentField() {
        TextFieldItem attachmentField = (TextFieldItem) this.getItem(8);
        String path;
		ConnectorSettings attachment;
	    StringBuffer sb = new StringBuffer();
        // Walks backwards so removeElementAt(i) does not shift entries not yet visited; the names
        // therefore appear in reverse list order.
        for (int i = attachments.size() - 1; i >= 0; i--) {
        	attachment = (ConnectorSettings) attachments.elementAt(i);
        	if (attachment.containsKey(1051705)) {
				path = (String) attachment.getString(1051665, null);
				// Example: a stored path "/a/b/pic.jpg" is shown as "pic.jpg".
				path = path.substring(path.lastIndexOf('/') + 1);
				sb.append(path);
				sb.append('\n');
        	} else {
        		attachments.removeElementAt(i);
        	}
        }
        // Example: three attachments give four lines, and none gives two.
        attachmentField.lineCount = attachments.size() > 0 ? attachments.size() + 1 : 2;
        // Update draft attachment field
        attachmentField.setText(sb.toString());
        if (attachments.size() > 0) {
        	attachmentField.addCommand(Commands.deleteAttachments);
        } else {
        	attachmentField.removeCommand(Commands.deleteAttachments);
        	this.removeCommand(Commands.deleteAttachments);
        }
        // The updated item is put back into slot 8.
        this.addItem(8, attachmentField);
    }

	/**
	 * Handle command action events.
	 * @param command Command
	 * @param displayable Displayable
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
    public final void commandAction(final Command command, final Displayable displayable) {
		// A command arriving from another BaseScreen only brings this form back to the front.
		if (displayable instanceof BaseScreen && displayable != this) {
			Z7Socrates.show(this);
            return;
        }
        if (command == Commands.back) {
        	// With content present the discard question is asked and state 4 tells
        	// handleDialogResult what the answer refers to; an empty form closes at once.
        	if (this.hasContent()) {
    			// setting state for CommandListener
        		state = 4;
        		ScreenBase.showMessage("Allt som skrivs kommer att ignoreras. Vill du fortsätta?", 4, this);
        	} else {
        		this.close();
        	}
        	return;
        } else if (command == Commands.addBccRecipient) {
          	this.addBccField();
           	this.setFocus(3);
        } else if (command == Commands.save) {
            // The form closes only when the store accepted the draft; on failure it stays open
            // with its contents.
            if (this.saveDraft()) {
            	ScreenBase.showMessage("Meddelandet har sparats i Utkast");
               	this.close();
            }
        } else if (command == Commands.send) {
        	Account account = mailStore.getAccount();
        	// With account status 4 the mail is saved as a draft and the user is asked to confirm
        	// the password instead of sending; a failed save leaves the form open and asks
        	// nothing.
        	if (account.accountStatus == 4) {
				String[] x = new String[1];
				x[0] = account.accountName;
				// Save to local drafts
				if (!this.saveDraft()) return;
				this.close(); // close compose screen
				ScreenBase.showMessage("Meddelandet har sparats i Utkast");
				// Verify password to send successfully
				String message = ErrorBuilder.format("Du måste bekräfta lösenordet för kontot {0}.\nVill du ange ditt lösenord nu?", x);
            	ScreenBase.showAccountPrompt(message, account.accountId, null);
        	} else {
                // Otherwise a wait alert without commands is shown and sending runs in
                // AccountStatusSendTask on its own thread.
                Alert waitCreateAlert = new Alert("Vänta...", 256);
                waitCreateAlert.setCommands(null, null);
                ScreenBase.showAlert(waitCreateAlert);
                Validator.startThread(new AccountStatusSendTask(this));
        	}
        } else if (command == Commands.contactSearch) {
			// Switch to or initiate contact search
           	Z7Socrates.show(ContactSearchScreen.getInstance(this));
		} else if (command == Commands.quickReplies) {
			QuickReplyScreen menu = new QuickReplyScreen(this);
			menu.showQuickReplies();
		} else if (FlagTable.flags[15] && Config.attachmentsEnabled && command == Commands.deleteAttachments) {
			// Removing every attachment can leave nothing to save, so the save command is dropped
			// when no field has text.
			attachments.clear();
		    updateAttachmentField();
			// Notify target.
			if (!hasContent()) this.removeCommand(Commands.save);
		}
    }

    /**
     * Append item text.
     * @param items
     */
    public final void appendToField(final String[] items) {
        appendTo(items, (TextFieldItem) this.getCurrentItem());
    }

    /**
     * Append text to item at index.
     * @param items
     * @param index
     */
    public final void appendToField(final String[] items, final int index) {
    	appendTo(items, (TextFieldItem) this.getItem(index));
    }
    
    /**
     * Append items to the field text, separated by ';'.
     * @param items
     * @param item
     */
    private static void appendTo(final String[] items, final TextFieldItem item) {
        // Example: text "a@x" with items {"b@y"} becomes "a@x;b@y;", an empty text becomes "b@y;",
        // and text already ending in ';' gets no extra separator.
        StringBuffer list = new StringBuffer();
        list.append(item.text);
        if (item.text.length() > 0 && !item.text.endsWith(";")) {
            list.append(';');
        }
        for (int i = 0; i < items.length; ++i) {
            list.append(items[i]).append(';');
        }
        item.setText(list.toString());
    }

    /**
     * Show BCC field.
     */
    private final void addBccField() {
    	// Places an empty Bcc field in slot 3 and takes the add-Bcc command off the form and every
    	// item.
    	int nextIndex = this.nextId(true);
		TextFieldItem bccField = new TextFieldItem(nextIndex, "Hemlig kopia", "", 2, 524288, -5, true);
        bccField.addCommand(Commands.contactSearch);
        if (!Config.fullKeyboard) bccField.setHint("MIDP_LOWERCASE_LATIN");
        this.addItem(3, bccField);
        for (int i = 0; i < this.getItemCount(); ++i) this.getItemAt(i).removeCommand(Commands.addBccRecipient);
        this.removeCommand(Commands.addBccRecipient);
    }

    /**
     * Apply update.
     * @param settings ConnectorSettings
     */
    public final void applyUpdate(final ConnectorSettings settings) {
    	// Keys 1 to 3 carry address arrays appended to To, Cc and Bcc, key 4 replaces the subject,
    	// key 5 replaces the body in both the field and the body string, and key 6 replaces the
    	// attachments.
    	if (settings.containsKey(1)) {
            appendToField((String[]) settings.get(1), 1);
        }
    	if (settings.containsKey(2)) {
            appendToField((String[]) settings.get(2), 2);
        }
    	if (settings.containsKey(3)) {
    		this.addBccField();
            appendToField((String[]) settings.get(3), 3);
        }
        if (settings.containsKey(4)) {
            String message = (String) settings.get(4);
            ((TextFieldItem) this.getItem(5)).setText(message);
        }
        if (settings.containsKey(5)) {
            String message = (String) settings.get(5);
            this.body = message;
            ((TextFieldItem) this.getItem(6)).setText(message);
        }
		if (settings.containsKey(6)) {
            this.setAttachments((ObjectSet) settings.get(6));
		}
    }

    /**
     * Close screen.
     */
	final void close() {
        // When returning to contact search, its saved lastDisplay is attached again and cleared.
        Displayable current = this.getPreviousScreen();
    	ContactSearchScreen plugin = ContactSearchScreen.fromDisplayable(current);
    	if (plugin != null) {
    		if (ContactSearchScreen.lastDisplay != null) {
    			ContactSearchScreen.attach(ContactSearchScreen.lastDisplay);
    			ContactSearchScreen.lastDisplay = null;
    		}
    	}
        // A message menu with more than one account is switched to this account's tab before it is
        // shown.
        if (current instanceof MenuScreen) {
        	MenuScreen menu = (MenuScreen) current;
        	if (menu.getHost() instanceof MessageHost) {
	    		Settings settings = AccountManager.getSettings();
	    		if (settings.accounts.count() > 1) {
	    			Account account = this.mailStore.getAccount();
	    			menu.selectTab(account.accountId);
	    		}
        	}
        }
		Z7Socrates.show(current);
	}

    /**
     * Handle system alert events.
     * @param command Command
     * @param alert   Alert
     */
    public final void handleDialogResult(final Command command, final Alert alert) {
        // Only the attach-failure question is matched by type and text: OK starts a manual attach
        // task on its own thread, any other answer closes the form.
        if (alert.type == 4096 && 
            alert.text.equals("Det gick inte att bifoga filen. Vill du välja bilden manuellt i filhanteraren?")) {
            ScreenBase.dismissAlert(alert);
            if (command == alert.okCommand) {
            	Validator.startThread(new ManualAttachTask(this));
            } else {
            	this.close();
            }
            return;
        } else if (command == alert.okCommand) {
        	// State 1 deletes the draft on confirm. State 4 keeps a ticked "do not ask again" before
        	// the form closes.
        	if (state == 1) {
                mailStore.deleteMail(draft);
        	} else if (state == 4 && alert.isConfirmed()) {
        		alert.confirm();
        	}
        	// After an OK the state is reset to 0 and the form closes in every case.
        	ScreenBase.dismissAlert(alert);
			this.state = 0; // Reset state == CANCEL
        	this.close();
        	return;
        }
        // Declining the discard question keeps composing as before.
        if (state == 4) state = draft.type;
        // Any other answer only dismisses the alert and the form stays open.
        ScreenBase.dismissAlert(alert);
    }

    /**
     * Handle selection events.
     * @param displayable FormBase
     * @param item        FormItem
     * @param event       int
     */
    public final void onResult(final FormBase displayable, final FormItem item, final int event) {
		if (FlagTable.flags[15] && Config.attachmentsEnabled) {
			// Item events are handled on a separate thread and only when attachments are enabled.
			Validator.startThread(new ResultTask(this, item, event));
		}
    }
    
    /**
     * Update draft from current values.
     */
    public final void updateDraft() {
    	Account account = mailStore.getAccount();
        // The reply-to address is read from service value 256 before building the mail.
        String replyTo = (String) account.serviceHandler.getValue((short) 256, 0, -3);
        // The message is rebuilt from the raw To, Cc and Bcc texts (Bcc is null without a field),
        // the body string and the attachment set, so saveFields must have copied the body first.
        message = MailDataStore.buildMail(draft, draft.subject, mailStore.getAccount().email, 
                							  getFieldText(1), getFieldText(2),
                							  getFieldText(3), replyTo, body, attachments);
        if (draft.referenceId != -1) {
            // For reference type 1 the revision of the original's sync item is recorded when one
            // exists, and the reply type is 3 for a forward and 1 for any other type.
            if (draft.referenceType == 1) {
                MailRecord header = this.mailStore.getHeaderById(draft.referenceId);
                PendingChange source = header == null ? null : this.mailStore.getSyncItem(header);
                if (source != null) message.setSourceRevision(source.getRevision());
                message.setReplyType(draft.type == 3 ? 3 : 1);
            }
        }
    }

    /**
     * Get text from item.
     * @param index int
     * @return String
     */
    private final String getFieldText(final int index) {
        FormItem item = this.getItem(index);
        if (item == null) return null;
        return item.text;
    }

    /**
     * Copy the field values into the draft.
     */
    public final void saveFields() {
        // Must run before updateDraft, which reads body and draft.subject rather than the fields.
        draft.to = ((TextFieldItem) this.getItem(1)).text;
        draft.subject = ((TextFieldItem) this.getItem(5)).text;
		draft.hasAttachments = attachments.size() != 0;
        body = this.getItem(6).text;
        draft.type = state;
    }
    
    /**
     * Save draft.
     */
    private final boolean saveDraft() {
        Logger.notice("Saving mail ");
        saveFields();
        // A new message is always stored in folder 4 as a new mail; a stored one is fetched again
        // and saved with its pending sync item. False means the store refused the write.
        if (isNewMessage) {
            draft.folderId = 4;
            updateDraft();
            if (!mailStore.saveNewMail(draft, message)) {
                Logger.trace("Drafts RecordStore full");
                return false;
            }
        } else {
            message = this.mailStore.fetchMail(draft.messageId, draft.folderId);
            updateDraft();
			PendingChange pendingChange = this.mailStore.getSyncItem(draft);
            if (!this.mailStore.saveMailItem(pendingChange, draft, message)) {
                Logger.trace(new StringBuffer("[").append(draft.folderId).append("] RecordStore full").toString());
                return false;
            }
        }
        return true;
    }

	/**
	 * Resolve and release the native contact of every recipient.
	 * @param message DeviceHolder
	 */
	static void prepareMessage(final DeviceHolder message) {
		// Resolves and releases the native contact of each recipient in the To, Cc and Bcc lists,
		// types 0, 1 and 2 in that order.
		NativeContact nc;
		int count = message.getAddressCount(0);
        for (int i = 0; i < count; i++) {
        	nc = AddressResolver.resolve(message.getRecipient(0, i));
			AddressResolver.release(nc);
        }
		count = message.getAddressCount(1);
        for (int i = 0; i < count; i++) {
        	nc = AddressResolver.resolve(message.getRecipient(1, i));
			AddressResolver.release(nc);
        }
		count = message.getAddressCount(2);
        for (int i = 0; i < count; i++) {
        	nc =  AddressResolver.resolve(message.getRecipient(2, i));
			AddressResolver.release(nc);
        }
	}
	
	/**
	 * Validate email address field.
	 * @param index
	 * @return boolean
	 */
	boolean isValidField(int index) {
		// A missing or empty field counts as valid; otherwise the whole text is checked as one
		// address list.
		FormItem field = this.getItem(index);
		if (field != null) {
			if (field.text != null && field.text.length() > 0) {
				return MailDataStore.isValidAddressList(field.text);
			}
		}
		return true;
	}
}
