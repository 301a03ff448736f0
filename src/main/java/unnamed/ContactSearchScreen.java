/*
 * A contact search screen kept as one shared instance, which switches between four views through
 * the mode field: search field, search results, one contact's details, and a choice list of
 * addresses or numbers. It is opened either from the tabs or from a ComposeScreen, and that caller
 * decides which commands appear and where finished actions go. Searches run through contactStore,
 * whose results and limitReached flag rebuildView reads in mode 1. commandAction dispatches on
 * mode. The details and choice views save the result list selection in savedIndex and set
 * previousMode, so that going back rebuilds the same list with the same row selected.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ContactSearchScreen extends FormBase implements AttachTarget, BoolValues, ResultCallback, CommandListener {
	
	/**
	 * Created lazily by getInstance; attach reads it without a null check, so getInstance must run
	 * first.
	 */
	private static ContactSearchScreen instance;
	/**
	 * The displayable that was current when the text box opened; it is shown again when the box
	 * closes through send or cancel.
	 */
	private Displayable returnDisplay; // for commandAction if we have inputbox open
	private TextBox inputBox;
	/**
	 * A value of -1 means no row is remembered; onResult compares it with the list's current
	 * selection to tell a moved selection from a repeated one.
	 */
	private int savedSelection; // last selected index in the result list
	static ScreenBase lastDisplay; // screen the search was opened from when mail was last sent

	/**
	 * Runs searches and saves contacts; its view points back here, and rebuildView takes its
	 * results in mode 1.
	 */
	private ActionResultHandler contactStore;

	/**
	 * Whether this is a ComposeScreen picks cancel or exit/back, addRecipient or call/SMS/mail
	 * commands, and the client height.
	 */
	private ScreenBase previousDisplay;

	byte mode;  // 0 search field, 1 search results, 2 contact details, 3 choice list
	
	/**
	 * The mode to return to from details (2) or the choice list (3); rebuildView builds a fresh
	 * result list only when it is 0 or 1.
	 */
	private byte previousMode;
	/**
	 * The result list selection stored on entering details or the choice list, restored by
	 * rebuildView when previousMode is 2 or 3.
	 */
	private int savedIndex;
	/**
	 * The command that opened the choice list; ok in mode 3 dispatches on it.
	 */
	private Command pendingCommand;
	
	private Alert searchAllItem;
	private ChoiceItem2 resultList;
	private TextFieldItem searchField;
	private String[] resultLabels;
	private boolean[] resultSelected;
	/**
	 * Row i of resultList shows element i of this set, which updateSelectedContact and
	 * updateSelectedContacts rely on.
	 */
	ObjectSet results;
	private ContactRecord selectedContact;
	private ContactRecord[] selectedContacts;
	String lastInputTitle;

	private ContactSearchScreen( ScreenBase previousView ) {
		super(previousView);
		savedSelection = -1;
		savedIndex = 0;
		results = new ObjectSet();
		
		this.contactStore = new ActionResultHandler();
		this.contactStore.view = this;

	}

	/**
	 * From a compose screen the height is worked out from the screen height minus padding and
	 * header instead of taken from the base class.
	 */
	public final int getClientHeight()
	{
		if( this.previousDisplay instanceof ComposeScreen ) {
			return super.screenHeight - bottomPadding - getHeaderHeight();
		}
		return super.getClientHeight();
	}
	
	/**
	 * The constructor argument is used only on first creation, but attach runs on every call, so
	 * each call resets the shared screen to the search field for the new caller.
	 */
	public static ContactSearchScreen getInstance( ScreenBase previousDisplay ) {
		if( instance == null ) {
			instance = new ContactSearchScreen( previousDisplay );
		}
		attach( previousDisplay );
		return instance;
	}

	/**
	 * Points both back references at the caller and rebuilds in mode 0.
	 */
	static void attach(ScreenBase previousView) {
		instance.previous = previousView;
		instance.previousDisplay = previousView;
		instance.setMode((byte) 0);
	}

	/**
	 * Items are cleared for every mode, but only modes 0 and 1 rebuild; setting previousMode to 0
	 * makes rebuildView build a new result list.
	 */
	public final void setMode( byte mode ) {
		this.mode = mode;
		clearItems();
		switch( mode ) {

		case 0:
		case 1:
			previousMode = 0;
			rebuildView();
			break;
		}
	}
	
	/**
	 * Cancel on the search-all alert drops the running search and closes the alerts with codes 256
	 * and 128.
	 */
	public final void handleDialogResult( Command c, Alert a ) {
		if (a == searchAllItem) {
			if (c == Commands.cancel) {
				contactStore.clearSearch();
				ScreenBase.closeAlerts(new int[] {256, 128});
			}
		}
	}
	
	/**
	 * The alert is built once and reused; registering this screen routes its commands to
	 * handleDialogResult.
	 */
	public final void searchAll() {
		if (searchAllItem == null) {
			searchAllItem = new Alert( "S\u00F6k i alla", 256 );
			searchAllItem.setListener( this );
		}
		showAlert(searchAllItem);
	}
	
	/**
	 * Records the caller in lastDisplay before leaving. A primary account with more than one entry
	 * gets a SendRequest over those entries; otherwise a compose screen on the default account's
	 * mail store receives the addresses.
	 */
	private static void sendEmail( String[] emails ) {
		lastDisplay = instance.previousDisplay;
		AccountInfo account1;
		if ((account1 = AccountManager.getPrimaryAccount()) != null && account1.getEntries().size() > 1) {
			SendRequest send = new SendRequest(account1.getEntries());
			send.recipients = emails;
			Z7Socrates.show(send);
			
		} else {
			ComposeScreen cs = new ComposeScreen(null, AccountManager.getDefaultAccount().getDataStores().getMailStore());
			cs.appendToField(emails);
			Z7Socrates.show(cs);
		}
	}

	/**
	 * Null entries are skipped, and only contacts with at least one address that getEmailAddresses
	 * keeps are passed to ContactSelection.select.
	 */
	private void applyToContacts(ContactRecord[] contacts)
	{
		for (int i = 0; i < contacts.length; i++) {
			if (contacts[i] != null) {
				if (getEmailAddresses(contacts[i]).length > 0)
					ContactSelection.select(contacts[i]);
			}
		}
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		// Commands from the SMS text box are handled first, whatever the mode.
		if (displayable == inputBox) {
			boolean done = false;
			if (command == Commands.send) {
				// The typed text goes to a TextInputRequest that Validator runs on its own thread,
				// so the screen returns at once.
				TextInputRequest request = new TextInputRequest(this, inputBox.getString());
				Validator.startThread(request);
				done = true;
			} else if (command == Commands.cancel) {
				done = true;
			}
			if (done) {
				Z7Socrates.show(returnDisplay);
				// Clearing the box stops later commands from matching a closed box.
				inputBox = null;
			}
			return;
		}

		if (mode == 0 || mode == 1)
		{
			if (command == Commands.search) {
				previousMode = mode;
				// Trimming makes a query of only spaces count as empty, which refocuses the field
				// and warns.
				if (searchField.text != null) {
					searchField.text = searchField.text.trim();
				}
				if (searchField.text == null || searchField.text.length() == 0) {
					setFocus(0);
					showAlert(new Alert("Skriv in en s\u00f6kfr\u00e5ga.", 512));
				} else {
					// The alert is shown before the search starts, so its cancel can stop the
					// search.
					searchAll();
					contactStore.search(searchField.text);
				}
			} else if (command == Commands.exit) {
				ScreenBase.showMessage(DateText.getExitPrompt(), 1, null);
			} else if (command == Commands.cancel || command == Commands.back) {
				// From a compose screen the caller is shown again and the screen is reattached to
				// the tabs; otherwise it resets to mode 0 and returns.
				if (previousDisplay instanceof ComposeScreen) {
					Z7Socrates.show(getPreviousScreen());
					attach(MailApp.getInstance().tabs); // the tab's search is its own again
				} else {
					previousMode = mode;
					setMode((byte) 0);
					Z7Socrates.show(previous);
				}
			} else if (command == Commands.addRecipient) {
				updateSelectedContact();
				updateSelectedContacts();
				if (previousDisplay instanceof ComposeScreen) {
					// With no checked rows, the highlighted contact alone is used.
					String[] emails = collectEmailAddresses(selectedContacts.length == 0 ? new ContactRecord[] { selectedContact } : selectedContacts);
					// Example: two checked contacts with one address each give 2, not more than 2,
					// so the addresses are appended directly; one contact with two addresses gives
					// 2 > 1, so a choice list opens.
					if (emails.length > (selectedContacts.length == 0 ? 1 : selectedContacts.length)) {  // there are several email addresses of the contact
						showChoiceList(emails, displayable, command);
					} else if (emails.length != 0) {
						((ComposeScreen) previousDisplay).appendToField(emails);
						applyToContacts(selectedContacts);
						Z7Socrates.show(previousDisplay);
						attach(MailApp.getInstance().tabs);
					} else {
						ScreenBase.showMessage("Ingen e-postadress");
					}
				} else {
					Logger.notice("ContactManager: The back destination is not a MessageEditor.");
				}
			} else if (command == Commands.accountInfo) {
				updateSelectedContact();
				showContactDetails();
			} else if (command == Commands.saveToPhone) {
				updateSelectedContact();
				// A non-null value under key 4098 is taken to mean the contact is already in the
				// phone, so no save is tried.
				if(selectedContact.get(4098) != null) {
					showAlert(new Alert("Kontakten finns redan i telefonen", 512));
				}
				else {
					// SAVED and DUPLICATE get their own alerts; any other result is shown as a
					// failure with style 4096.
					Result result = contactStore.saveContact(selectedContact);
					if (result == Result.SAVED) {
						showAlert(new Alert("Kontakten har sparats i din telefonbok!", 512));
					} else if (result == Result.DUPLICATE) {
						showAlert(new Alert("Kontakten finns redan i telefonen", 512));
					} else {
						showAlert(new Alert("Det gick inte att spara kontakten i din telefonbok.", 4096));
					}
				}	
			} else if (command == Commands.sendMailTo) {
				updateSelectedContact();
				updateSelectedContacts();
				String[] emails = collectEmailAddresses(selectedContacts.length == 0 ? new ContactRecord[] { selectedContact } : selectedContacts);
				if (emails.length == 0) {
					warning("Ingen e-postadress");
					Logger.notice("No email for the contacts");
				} else if (emails.length == 1) {
					ContactSelection.select(selectedContact);
					sendEmail(emails);
				} else {
					applyToContacts(selectedContacts);
					showChoiceList(emails, displayable, command);
				}
			} else if (command == Commands.call) {
				updateSelectedContact();
				// A null type returns every number; exactly one is dialled directly through
				// IconLoader.launch.
				String[] phones = getPhoneNumbers(selectedContact, null);
				if (phones.length == 0) {
					warning("Inget telefonnummer");
					Logger.notice("No phone for the contact");
				} else if (phones.length == 1) {
					ContactSelection.select(selectedContact);
					IconLoader.launch(phones[0]);
				} else {
					showChoiceList(phones, displayable, command);
				}
			} else if (command == Commands.sendSms) {
				updateSelectedContact();
				// Only numbers tagged CELL count; the text box title is the formatted number.
				String[] phones = getPhoneNumbers(selectedContact, "CELL");
				if (phones.length == 0) {
					warning("Inget telefonnummer");
				} else if (phones.length == 1) {
					showTextInput(AddressFormatter.format(phones[0]));
				} else {
					showChoiceList(phones, displayable, command);
				}
			}
		} else if (mode == 2) { 
			if (command == Commands.back) {
				// Setting previousMode to 2 makes rebuildView keep the existing list and restore
				// savedIndex.
				mode = previousMode;
				previousMode = (byte) 2;
				rebuildView();

				setCurrent(6, true);
				return;
			} else if (command == Commands.sendMailTo) {
				TextItem item = (TextItem) getCurrentItem();
				if (item.label.startsWith("E-postadress")) {
					String[] emails = new String[] { item.text };
					ContactSelection.select(selectedContact);
					sendEmail(emails);
				}
			} else if (command == Commands.call) {
				TextItem textItem = (TextItem) getCurrentItem();
				String label = textItem.label;
				// These are the labels showContactDetails gives to phone rows.
				if (label.equals("Telefon") || label.equals("Fax") || label.equals("Mobil") || label.equals("Startsida") || label.equals("Arbete") || label.equals("Persons\u00F6kare")) {
					ContactSelection.select(selectedContact);
					IconLoader.launch(textItem.text);
				}
			} else if (command == Commands.sendSms) {
				TextItem textItem = (TextItem) getCurrentItem();
				if (textItem.label.equals("Mobil")) {
					showTextInput(AddressFormatter.format(textItem.text));
				}
			}
		} else if (mode == 3) { 
			if (command == Commands.ok) {
				// showChoiceList always adds the choice list at index 0.
				ChoiceItem2 list = (ChoiceItem2) ((FormBase) this).getItem(0);
				if (pendingCommand == Commands.addRecipient || pendingCommand == Commands.sendMailTo) {
					// getValues returns the checked values; when it is null, the highlighted label
					// is used as the only value.
					String[] phones = list.getValues();
					if (phones == null) {
						phones = new String[1];
						phones[0] = list.getLabel();
					}
					if (pendingCommand == Commands.sendMailTo) {
						sendEmail(phones);
					} else {
						ComposeScreen ce = (ComposeScreen) previousDisplay;
						ce.appendToField(phones);
						Z7Socrates.show(ce);
						attach(MailApp.getInstance().tabs);
					}
				} else if (pendingCommand == Commands.call) {
					String phone = list.getValue();
					if (phone == null) {
						phone = list.getLabel();
					}
					IconLoader.launch(phone);
				} else if (pendingCommand == Commands.sendSms) {
					String phone = list.getValue();
					if (phone == null) {
						phone = list.getLabel();
					}
					showTextInput(AddressFormatter.format(phone));
				}
			} else if (command == Commands.cancel) {
				// Cancel returns to the mode before the list; previousMode 3 keeps the result list
				// and restores its selection.
				mode = previousMode;
				previousMode = (byte) 3;
				rebuildView();
			}
		}
	}
	
	/**
	 * Get all of the email addresses for a contact
	 * @return The list of email addresses or an empty list if there is none
	 * @see #getPhoneNumbers
	 */
	private static String[] getEmailAddresses( Object contact ) {
		// List 5 holds pairs, with a property entry at each even index and the address at the next
		// odd index. A size of 4 gives two pairs, with addresses at 1 and 3. Only strings longer
		// than five characters are kept. A missing list or a null contact gives an empty array.
		ObjectSet addrList;
		if (contact != null && (addrList = ((ConnectorSettings) contact).getList(5)) != null) {
			int addrCount = addrList.size() / 2;
			Vector vector = new Vector();
			for (int i = 0; i < addrCount; i++) {
				if (addrList.get((i << 1) + 1) != null) {
					if (((String) addrList.get((i << 1) + 1)).length() > 5) {
						vector.addElement(addrList.get((i << 1) + 1));
					}
				}
			}
			String[] emails = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				emails[i] = (String) vector.elementAt(i);
			}
			return emails;
		}
		return new String[0];
	}
	
	/**
	 * Get all of the phone numbers for a contact.  
	 * Optionally only return phone numbers with the associated type.
	 * @param contact The contact to get phone numbers for
	 * @param type If not null, restrict the returned phone numbers to only
	 *        phone numbers with the associated type
	 * @return The list of phone numbers or an empty list if there is none
	 * @see #getEmailAddresses
	 */
	private static String[] getPhoneNumbers( Object contact, String type ) {
		// List 4 uses the same pair layout, and each even element holds type tags in its list 0,
		// such as CELL. With a type given, only numbers whose tags contain it are kept; an empty
		// type acts like null, and blank numbers are always dropped.
		ObjectSet addrList;
		if (contact != null && (addrList = ((ConnectorSettings) contact).getList(4)) != null) {
			int addrCount = addrList.size() / 2;
			Vector vector = new Vector();
			if (type == null || type.length() <= 0) {
				for (int i = 0; i < addrCount; i++) {
					if (addrList.get((i << 1) + 1) != null) {
						if (((String) addrList.get((i << 1) + 1)).length() > 0) {
							vector.addElement(addrList.get((i << 1) + 1));
						}
					}
				}
			} else {
				for (int i = 0; i < addrCount; i++) {
					if (addrList.get((i << 1) + 1) != null) {
						if (((String) addrList.get((i << 1) + 1)).length() > 0) {
							Collection addrProperties = ((ConnectorSettings) addrList.get(i << 1)).getList(0);
							if (addrProperties.contains(type)) {
								vector.addElement(addrList.get((i << 1) + 1));
							}
						}
					}
				}
			}
			if (vector.size() != 0) {
				String[] phones = new String[vector.size()];
				for (int i = 0; i < phones.length; i++) {
					phones[i] = (String) vector.elementAt(i);
				}
				return phones;
			}
		}
		return new String[0];
	}
	
	/**
	 * Joins each contact's addresses in contact order with duplicates kept; a null contact adds
	 * nothing because getEmailAddresses returns an empty array.
	 */
	private String[] collectEmailAddresses(ContactRecord[] contacts) {
		Vector vector = new Vector();
		for (int i = 0; i < contacts.length; i++) {
			String[] emails = getEmailAddresses(contacts[i]);
			for (int j = 0; j < emails.length; j++) {
				vector.addElement(emails[j]);
			}
		}
		String[] emails = new String[vector.size()];
		for (int i = 0; i < emails.length; i++) {
			emails[i] = (String) vector.elementAt(i);
		}
		return emails;
	}

	/**
	 * Saves mode and list selection so that cancel can restore them. Mail commands use type 2,
	 * phone commands type 3, and anything else type 1. For addRecipient every value starts
	 * checked, so ok adds all of them unless some are unchecked.
	 */
	private void showChoiceList(String[] values, Displayable displayable, Command command) {
		previousMode = mode;
		mode = 3;
		savedIndex = resultList.getSelectedIndex();
		clearItems();
		resetCommands();

		int type = 1;
		String label = "";
		pendingCommand = command;
		if (command == Commands.sendMailTo || command == Commands.addRecipient) {
			type = 2;
			label = "V\u00E4lj e-postmeddelanden";
		} else if (command == Commands.call || command == Commands.sendSms) {
			type = 3;
			label = "V\u00E4lj telefon";
		}
		boolean[] selected = new boolean[values.length];
		if (command == Commands.addRecipient) {
			for (int i = selected.length-1; i >= 0; i--) {
				selected[i] = true;
			}
		}
		ChoiceItem2 item = new ChoiceItem2(label, values, selected, displayable.getWidth(), type);
		addItem(0, item);
		addCommand(Commands.ok);
		addCommand(Commands.cancel);
	}

	/**
	 * Rebuilds the whole form from mode, results and previousMode. Items go to fixed indices: 0
	 * search field, 1 no-results text, 2 limit notice, 3 result list. The focus call below depends
	 * on that layout.
	 */
	private void rebuildView() {
		
		setClearOnShow(false);
		clearItems();
		resetCommands();
		Runtime.getRuntime().gc();
		
		setTitle("Kont. för E-post Direkt");
		setSoftKeysVisible(true);
		
		String tag = null;
		
		Logger.notice( "Search view initializing with mode:"+mode );
		switch( mode ) {
		case 0:
			// Typed text survives rebuilds; the first build starts with an empty field.
			String previousText = searchField != null ? searchField.text : "";
			searchField = new TextFieldItem( nextId(true), "S\u00F6k i kontakter", previousText, 2, 524288, -5, true );
			searchField.addCommand(Commands.search);
			addItem( 0, searchField );
			searchField.setListener( this );
			
			// Mode 0 lists the primary account's stored contacts rather than search results; a
			// null set becomes empty so the size checks below hold.
			results = AccountManager.getPrimaryAccount().getContacts();
			if (results == null)
				results = new ObjectSet();
			tag = "Tidigare kontakter";
			if( !(previousDisplay instanceof ComposeScreen) ) {
				addCommand( Commands.exit );
			} else {
				addCommand( Commands.cancel );
			}
			break;
			
		case 1:
			// When contactStore has no results, the previous set stays.
			if (contactStore.results != null)
				results = contactStore.results;
			if (results.size() == 0) {
				tag = "Det gick inte att hitta n\u00E5gra matchande kontakter.";
			} else {
				Logger.notice("Showing results with " + results.size() + " contacts");
				tag = "S\u00F6kresultat";
			}
			if( !(previousDisplay instanceof ComposeScreen) ) {
				addCommand( Commands.back );
			} else {
				addCommand( Commands.cancel );
			}
			break;
		}
		
		// The too-many-results notice appears only for a search whose store hit its limit.
		if (this.mode == 1 && results != null && this.contactStore != null) {
			if (this.contactStore.limitReached) {
				addItem( 2, new TextItem(nextId(true), null, "S\u00F6kningen resulterade i f\u00F6r m\u00E5nga kontakter. G\u00F6r en mer avgr\u00E4nsad s\u00F6kning.", -1));
			}
		}

		// result list
		int resultCount;
		if( results != null && (resultCount = results.size()) != 0 ) {

			resultLabels = new String[resultCount];
			resultSelected = new boolean[resultCount];
			for( int i = 0; i < resultCount; i++ ) {
				ContactRecord rec = (ContactRecord) results.get( i );
				resultLabels[ i ] = getContactName( rec );
			}
			int layout;
			if(resultList != null) {
				resultList.setWidth(nextId(true));
			}
			// A new list is made when coming from mode 0 or 1 or when none exists, using layout 2
			// for a compose caller and 3 otherwise.
			if( previousMode == 0 || previousMode == 1 || null == resultList ) {
				layout = (previousDisplay != null && previousDisplay instanceof ComposeScreen) ? 2 : 3;
				resultList = new ChoiceItem2(tag, resultLabels, resultSelected, nextId(true), layout);
				resultList.addCommand(Commands.accountInfo);
				resultList.addCommand(Commands.saveToPhone);
				resultList.setListener( this );
				// A new search selects its first row; the stored-contacts view starts with nothing
				// selected.
				if( this.mode == 1 && results.size() != 0 ) {
					resultList.setSelectedIndex( 0 );
				} else {
					resultList.setSelectedIndex( -1 );
				}
			} else {
				// returning from details or choice list keeps the list; refresh its command
				if(resultList.getSelectedIndices().length > 0){
					resultList.addCommand(Commands.addRecipient);
				}
				else {
					resultList.removeCommand(Commands.addRecipient);
				}
			}
			addItem( 3, resultList );

			// Brings selectedContact and the per-contact commands in line with the list.
			updateSelectedContact();
			updateCommands(selectedContact);
		} else { // no search results
			addItem( 1, new TextItem(nextId(true), null, tag, -1));

			resultList = null;
		}
		
		// Focus moves to the result list and the selection saved before leaving for details or the
		// choice list is restored.
		// A new search keeps its first result selected.
		if (resultList != null && (1 == mode || 2 == previousMode || 3 == previousMode)) {
			// Focus index 3 is where the result list was added.
			setFocus(3);
			if (2 == previousMode || 3 == previousMode)
				resultList.setSelectedIndex(savedIndex);
		}
		
		setCommandListener(this);
		((Canvas) previousDisplay).repaint();
		Runtime.getRuntime().gc();
	}

	/**
	 * Builds read-only rows for selectedContact, which must be non-null. Returning goes through
	 * back in mode 2.
	 */
	private void showContactDetails() {
		previousMode = mode;
		mode = 2;
		savedIndex = resultList.getSelectedIndex();
		clearItems();
		resetCommands();
		ScreenBase.dismissAll();
		addCommand(Commands.back);

		int index = 0;
		int width = nextId(true);
		ConnectorSettings contact = selectedContact;
		setTitle(getContactName(selectedContact));
		
		ObjectSet addressListList = contact.getList(1);
		ConnectorSettings addressList = null;
		// Index 1 of list 1 holds a name record, in which key 1 fills the first-name row and key 0
		// the last-name row.
		if (addressListList != null && addressListList.size() > 1) {
			addressList = (ConnectorSettings) addressListList.get(1);
		}
		if (addressList != null) {
			TextItem item = new TextItem(width, "F\u00F6rnamn", addressList.getString(1, ""), -1);
			item.setEditable(false);
			addItem(index++, item);
			item = new TextItem(width, "Efternamn", addressList.getString(0, ""), -1);
			item.setEditable(false);
			addItem(index++, item);
		}
		
		if ((addressListList = contact.getList(3)) != null && addressListList.size() > 1) {
			TextItem item = new TextItem(width, "Smeknamn", (String) addressListList.get(1), -1);
			item.setEditable(false);
			addItem(index++, item);			
		}
		
		if (contact.containsKey(5)) {
			addressListList = contact.getList(5);
			String label = "E-postadress";
			int addrCount = addressListList.size();
			// The extra increment makes each pass read positions 1, 3 and so on, where the
			// addresses sit, and skip the property entries.
			for (int i = 0; i < addrCount; i++) {
				i++;
				String value = (String) addressListList.get(i);
				if (value == null || value.trim().length() == 0) continue;
				TextItem item = new TextItem(width, label, value, -1);
				item.setEditable(false);
				if(!(previousDisplay instanceof ComposeScreen)) {
					item.addCommand(Commands.sendMailTo);
				}
				addItem(index++, item);
			}
		}

		if (contact.containsKey(4)) {
			addressListList = contact.getList(4);
			int addrCount = addressListList.size();
			// Each pass reads a type record and then its value, so both are consumed before a
			// blank value is skipped.
			for (int i = 0; i < addrCount; ) {
				Collection types = ((ConnectorSettings) addressListList.get(i++)).getList(0);
				String value = (String) addressListList.get(i++);
				if (value == null || value.trim().length() == 0) continue;
				// The first matching tag in this order wins; a number tagged CELL and WORK is
				// labelled as mobile.
				String label = "Telefon";
				if (types.contains("FAX")) {
					label = "Fax";
				} else if (types.contains("CELL")) {
					label = "Mobil";
				} else if (types.contains("HOME")) {
					label = "Startsida";
				} else if (types.contains("WORK")) {
					label = "Arbete";
				} else if (types.contains("PAGER")) {
					label = "Persons\u00F6kare";
				}
				TextItem item = new TextItem( width, label, value, -1 );
				item.setEditable(false);
				// For a compose caller the rows get no commands and only show data.
				if (!(previousDisplay instanceof ComposeScreen)) {
					if (types.contains("CELL")) {
						item.addCommand( Commands.sendSms );
					}
					item.addCommand( Commands.call );
				}
				addItem(index++, item);
			}
		}
	}
	
	private void updateSelectedContact() {
		int index = resultList.getSelectedIndex();
		// Null when nothing is selected or the entry is not a ContactRecord.
		selectedContact = (index > -1 && results.get(index) instanceof ContactRecord) ? (ContactRecord) results.get(index) : null;
	}

	private void updateSelectedContacts()
	{
		// The checked rows, in the order getSelectedIndices gives them, mapped to their contacts.
		int[] indexes = resultList.getSelectedIndices();
		selectedContacts = new ContactRecord[indexes.length];
		for (int i = 0; i < selectedContacts.length; i++) {
			selectedContacts[i] = (ContactRecord) results.get(indexes[i]);
		}
	}
	
	/**
	  * Reacts to events of the search field and the result list.
	  */
	public final void onResult(FormBase result, FormItem item, int id) {
	
		if (resultList == null)
			return;
		
		if( item == searchField && id == 6 && results.size() > 0 ) {
			savedSelection = 0;
			resultList.setSelectedIndex( savedSelection );
		} else if (item == resultList) {
			if (mode == 0) {
				if (id == 1) {
					// In mode 0, a moved selection is remembered; otherwise exit or cancel is
					// added and the memory is cleared.
					if (resultList.getSelectedIndex() != savedSelection && savedSelection != -1) {
						savedSelection = resultList.getSelectedIndex();
					} else {
						if( previousDisplay instanceof ComposeScreen ) {
							result.addCommand(Commands.cancel);
						} else {
							result.addCommand(Commands.exit);
						}
						savedSelection = -1;
					}
				} else if (id == 6) {
					savedSelection = resultList.getSelectedIndex();
				} else if (id == 8) {
					if( previousDisplay instanceof ComposeScreen ) {
						// addRecipient is offered only while at least one row is checked.
						if(resultList.getSelectedIndices().length > 0) {
							result.addCommand(Commands.addRecipient);
							return;
						}
						result.removeCommand(Commands.addRecipient);
						return;
					}
					updateSelectedContact();
					showContactDetails();
					return;
				}
			} else if (mode == 1 && id == 8) {
				if( previousDisplay instanceof ComposeScreen ) {
					if(resultList.getSelectedIndices().length > 0) {
						result.addCommand(Commands.addRecipient);
						return;
					}
					result.removeCommand(Commands.addRecipient);
					return;
				}
				updateSelectedContact();
				showContactDetails();
				return;
			}
		}

		// The selected contact is refreshed after every event that gets this far; commands are
		// refreshed only for ids 1 and 6.
		if (resultList != null) {
			updateSelectedContact();
			
			if (id == 1 || id == 6)
				updateCommands(selectedContact);
		}
	}

	/**
	 * Call, SMS and mail are each added to both the list and the form when the contact has
	 * matching data, and removed otherwise. A compose caller or a null contact changes nothing.
	 */
	private void updateCommands(ContactRecord selectedContact) {
		if (selectedContact == null)
			return;
		
		if (!(previousDisplay instanceof ComposeScreen) && resultList != null) {
			String[] addrList = getPhoneNumbers(selectedContact, null);
			if (addrList.length > 0) {
				resultList.addCommand(Commands.call);
				addCommand(Commands.call);
			} else {
				resultList.removeCommand(Commands.call);
				removeCommand(Commands.call);
			}
			addrList = getPhoneNumbers(selectedContact, "CELL");
			if (addrList.length > 0) {
				resultList.addCommand(Commands.sendSms);
				addCommand(Commands.sendSms);
			} else {
				resultList.removeCommand(Commands.sendSms);
				removeCommand(Commands.sendSms);
			}
			addrList = getEmailAddresses(selectedContact);
			if (addrList.length > 0) {
				resultList.addCommand(Commands.sendMailTo);
				addCommand(Commands.sendMailTo);
			} else {
				resultList.removeCommand(Commands.sendMailTo);
				removeCommand(Commands.sendMailTo);
			}
		}
	}

	/**
	 * Tries in order: a non-blank entry at index 1 of list 0; first and last name from list 1,
	 * joined by a space only when the first name is non-empty (first "" and last "X" give "X");
	 * the trimmed nickname from list 3; the first entry of list 5; otherwise "".
	 */
	private static String getContactName( ContactRecord contact ) {
		ObjectSet nameListList;
		if ((nameListList = contact.getList(0)) != null && nameListList.size() > 1 && nameListList.get(1) != null && ((String) nameListList.get(1)).trim().length() > 0) {
			return (String) nameListList.get(1);
		}
		ConnectorSettings nameList;
		if ((nameListList = contact.getList(1)) != null && nameListList.size() > 1 && (nameList = (ConnectorSettings) nameListList.get(1)) != null) {
			String firstName = nameList.getString(1, "").trim();
			String name;
			if ((name = firstName + (firstName.length() > 0 ? " " : "") + nameList.getString(0, "").trim()).trim().length() > 0) {
				return name;
			}
		}
		if ((nameListList = contact.getList(3)) != null && nameListList.size() > 1 && ((String) nameListList.get(1)).trim().length() > 0) {
			return ((String) nameListList.get(1)).trim();
		}
		if ((nameListList = contact.getList(5)) != null && nameListList.size() > 1) 
			return (String) nameListList.get(1);
		return "";
	}

	/**
	 * Remembers the current displayable so commandAction can return there after send or cancel.
	 */
	private void showTextInput( String title ) {
		inputBox = new TextBox( title, "", 65535, 524288 );
		inputBox.addCommand( Commands.send );
		inputBox.addCommand( Commands.cancel );
		inputBox.setCommandListener( this );
		lastInputTitle = title;
		returnDisplay = Z7Socrates.getCurrent();
		Z7Socrates.show( inputBox );
	}
	
	/**
	 * Returns the screen itself, or the ContactSearchScreen hosting a MenuScreen, and null for
	 * anything else.
	 */
	public static ContactSearchScreen fromDisplayable( Displayable d ) {
		ContactSearchScreen me = null;
		if ( d instanceof ContactSearchScreen )
			me = (ContactSearchScreen) d;
		else if ( d instanceof MenuScreen ) {
			ScreenBase parent;
			if ((parent = ((MenuScreen)d).getHost()) instanceof ContactSearchScreen ) {
				me = (ContactSearchScreen) parent;
			}
		}
		return me;
	}
	
	protected final void onVisibilityChanged(int index, boolean allocated) {
		super.onVisibilityChanged(index, allocated);
	}
}
