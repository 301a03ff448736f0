/*
 * Keeps a copy of the blocked-sender list read from the first account and shows it as a one-item
 * form. The form's commands lead back to the calling screen, to a text box for a new address, or
 * to a confirm alert for deleting the focused entry. Each accepted change goes through save, which
 * writes the whole list to every account, and then rebuilds the form through show.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * "Skicka inte e-post från": the senders whose mail is not sent to the phone (setting 256/0/12 of
 * the accounts, read by MailDataStore.isBlocked), with add and remove.
 */
public final class LockScreen implements CommandListener, AttachTarget {
	private final Displayable displayable;
	private final ObjectSet senders = new ObjectSet();
	private FormBase listForm;
	private ChoiceItem2 senderList;
	private TextBox editBox;

	public LockScreen( final Displayable displayable ) {
		this.displayable = displayable;
		// Read only from the account at index 0; a null value leaves the list empty.
		final ObjectSet stored = (ObjectSet) ( (Account) AccountManager.getAccountList().getAccounts().get( 0 ) )
				.serviceHandler.getValue( (short) 256, 0, 12 );
		for ( int i = 0; stored != null && i < stored.size(); i++ ) {
			senders.add( stored.get( i ) );
		}
	}

	public final void show() {
		final String[] items = new String[senders.size()];
		senders.copyInto( items );
		// Each call builds a new form and list from the current senders, so show also serves as
		// refresh.
		listForm = new FormBase( Z7Socrates.getCurrent() );
		listForm.setTitle( "Skicka inte e-post fr\u00e5n" );
		senderList = new ChoiceItem2( null, items, new boolean[items.length], listForm.getWidth(), 3 );
		// Delete is offered only while there is an entry to select.
		if ( !senders.isEmpty() ) {
			senderList.addCommand( Commands.deleteEntry );
		}
		listForm.addItem( 0, senderList );
		listForm.addCommand( Commands.back );
		listForm.addCommand( Commands.newItem );
		listForm.setCommandListener( this );
		Z7Socrates.show( listForm );
	}

	public final void commandAction( final Command command, final Displayable source ) {
		if ( source == listForm ) {
			if ( command == Commands.back ) {
				Z7Socrates.show( displayable );
			} else if ( command == Commands.newItem ) {
				editBox = new TextBox( command.getLabel(), null, 128, TextField.EMAILADDR );
				editBox.addCommand( Commands.ok );
				editBox.addCommand( Commands.cancel );
				editBox.setCommandListener( this );
				Z7Socrates.show( editBox );
			} else if ( command == Commands.deleteEntry ) {
				final Alert confirmDialog = new Alert( "Vill du ta bort adressen fr\u00e5n listan?", 2 );
				// The answer arrives in handleDialogResult.
				confirmDialog.setListener( this );
				ScreenBase.showAlert( confirmDialog );
			}
		} else if ( source == editBox ) {
			// Blank or whitespace-only input is ignored; either way the list is shown again.
			if ( command == Commands.ok && !Validator.isEmpty( editBox.getString().trim() ) ) {
				senders.addUnique( editBox.getString().trim() );
				save();
			}
			show();
		}
	}

	public final void handleDialogResult( final Command command, final Alert dialog ) {
		ScreenBase.dismissAlert( dialog );
		if ( command == Commands.yes ) {
			// Removes the entry at the list's focused row, whose order mirrors senders.
			senders.removeElementAt( senderList.getSelectedIndex() );
			save();
			show();
		}
	}

	/** Every account gets the list, stored and sent to the server. */
	private void save() {
		final ObjectSet list = new ObjectSet();
		for ( int i = 0; i < senders.size(); i++ ) {
			list.add( senders.get( i ) );
		}
		for ( final ElementArray accounts = AccountManager.getAccountList().getAccounts().copyElements(); accounts.hasNext(); ) {
			final SettingsStore store = ( (Account) accounts.next() ).serviceHandler;
			store.setValue( new DateRequest( (short) 256, 0, 12, list ), true );
			// Only stores that the new value left dirty are committed.
			if ( store.isDirty() ) {
				store.commit();
			}
		}
	}
}
