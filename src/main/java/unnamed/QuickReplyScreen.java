/*
 * Lets the user pick, add, edit and delete short canned reply texts and persists them as one
 * ObjectSet record in store 8, whose record id is kept under settings key 10003. Five defaults are
 * used when no stored list can be read. commandAction dispatches on the event source: the list
 * form handles pick, back, new, edit and delete, and the TextBox handles saving an entry. onResult
 * makes selecting an entry act as ok, and handleDialogResult carries out a confirmed delete. When
 * opened from a ComposeScreen, ok appends the chosen text to the compose screen's current field.
 * Every add, edit or delete rebuilds the list form and saves the whole list.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class QuickReplyScreen implements CommandListener, AttachTarget, ResultCallback {
	/**
	 * The ordered reply texts; the list index matches the row index of replyList.
	 */
	private ObjectSet replies;
	private Displayable displayable;
	private FormBase listForm;
	private ChoiceItem2 replyList;
	private TextBox editBox;
	private Alert confirmDialog;
	/**
	 * Set only by the ComposeScreen constructor; while null, ok acts as edit.
	 */
	private ComposeScreen parentScreen;
	
	public QuickReplyScreen( final Displayable displayable ) {
		this.displayable = displayable;

		// load stored quick responses
		final Integer recordId = (Integer) AccountManager.getSettings()
				.get( 10003 );

		if ( recordId != null ) {
			try {
				// Any read failure leaves replies null, so the defaults below are used.
				this.replies = (ObjectSet) RecordStore
						.read( 8, 0, recordId.intValue() );
			} catch ( final Exception ignore ) {
				// no stored values
			}
		}

		// if we just bumped into the introduction of these response, or if the
		// store has been wiped, then preload it with default values

		if ( this.replies == null ) {
			this.replies = new ObjectSet();
			this.replies.add( "Ring mig på mobiltelefonen" );
			this.replies.add( "På ett möte" );
			this.replies.add( "Ringer dig senare" );
			this.replies.add( "Snart framme" );
			this.replies.add( "Fast i trafiken" );
		}
	}

	public QuickReplyScreen( final ComposeScreen screen ) {
		this( (Displayable) screen );
		this.parentScreen = screen;
	}

	/**
	 * Builds a fresh FormBase and ChoiceItem2 on each call, so listForm and replyList always refer
	 * to the form shown last.
	 */
	public final void showQuickReplies() {
		final int length = this.replies.size();

		final String[] items = new String[length];
		final boolean[] checks = new boolean[length];
		int i = 0;

		for ( ; i < length; i++ ) {
			items[i] = (String) this.replies.get( i );
		}

		this.listForm = new FormBase( Z7Socrates.getCurrent() );

		this.listForm.setTitle( "Snabba svar" );

		this.replyList = new ChoiceItem2(
				null, items,
				checks, this.listForm.getWidth(), 3 );

		// The per-entry commands are added only when there is an entry to act on.
		if ( this.replies.isEmpty() == false ) {
			this.replyList.setListener( this );

			// is this method invoked from a compose screen?
			if ( ( this.parentScreen != null ) ) {
				this.replyList.addCommand( Commands.ok );
			}

			this.replyList.addCommand( Commands.edit );

			this.replyList.addCommand( Commands.deleteEntry );
		}

		this.listForm.addItem( 0, this.replyList );

		listForm.addCommand( Commands.back );

		// With 9 entries the new-item command is offered; at 10 or more it is removed, which keeps
		// the list at ten.
		if ( length < 10 ) {
			listForm.addCommand( Commands.newItem );
		} else {

			// allows for 10 quick replies
			listForm.removeCommand( Commands.newItem );
		}

		this.listForm.setCommandListener( this );
		Z7Socrates.show( this.listForm );
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.microedition.lcdui.CommandListener#commandAction(javax.microedition
	 * .lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(
			Command command,
			Displayable source ) {
		if ( source == listForm ) {

			// overwrite typed command
			if ( parentScreen == null && command == Commands.ok ) {
				command = Commands.edit;
			}

			// append text string to parent screen
			if ( command == Commands.ok ) {

				// let's us this slighlty hackish method solely to access the
				// textfield methods

				final TextFieldItem item = ( (TextFieldItem) ( (FormBase) parentScreen )
						.getCurrentItem() );

				item.setText( new StringBuffer().append(
						( (FormItem) item ).text ).append(
						replyList.getValue() ).toString() );

				Z7Socrates.show( parentScreen );

			} else if ( command == Commands.back ) {
				Z7Socrates.show( displayable );

			} else {
				final int index = replyList.getSelectedIndex();

				if ( command == Commands.newItem
						|| command == Commands.edit ) {
					// Limited to 128 characters; the title, which is the command label, later
					// tells a new entry apart from an edit.
					editBox = new TextBox(
							command.getLabel(), null, 128,
							524288 );

					editBox.addCommand( Commands.ok );
					editBox.addCommand( Commands.cancel );
					editBox.setCommandListener( this );

					if ( command == Commands.edit ) {
						editBox.setString( (String) replies.get( index ) );
					}

					Z7Socrates.show( editBox );
				}

				else if ( command == Commands.deleteEntry ) {
					confirmDialog = new Alert(
							"Vill du ta bort det här fördefinierade meddelandet?",
							2 );

					confirmDialog.setListener( this );
					ScreenBase.showAlert( confirmDialog );
				}
			}
		} else if ( source == editBox ) {
			if ( command == Commands.ok ) {
				// The selection at the moment the editor opened; for a new entry it moves to the
				// last slot.
				int index = replyList.getSelectedIndex();
				final String result = editBox.getString();

				// Empty input changes nothing, but the list is still redisplayed and saved.
				if ( Validator.isEmpty( result ) == false ) {

					if ( editBox.getTitle().equals( Commands.newItem
							.getLabel() ) ) {
						replies.add( result );

						// place this in the final spot
						index = replies.size() - 1;
					} else // editing existing
					{

						replies.set( index, result );

						// current order preserved
					}

				}

				// Rebuilds the form before restoring the selection, since replyList is replaced.
				showQuickReplies();

				replyList.setSelectedIndex( index );
				listForm.setOption( 6, true );

				saveReplies( replies );

			} else if ( command == Commands.cancel ) {
				Z7Socrates.show( listForm );
			}
		}
	}

	public final void onResult(
			final FormBase form, final FormItem item,
			final int reason ) {
		// selecting a choice acts like the ok command
		if ( reason == 8 ) {
			commandAction( Commands.ok, form );
		}
	}

	public final void handleDialogResult(
			final Command command, final Alert dialog ) {
		if ( dialog == confirmDialog ) {
			if ( command == Commands.yes ) {
				final int index = replyList.getSelectedIndex();
				replies.removeElementAt( index );

				// keep the selection as the last index
				if ( index == replies.size() ) {
					showQuickReplies();
					replyList.setSelectedIndex( index - 1 );
				} else {
					showQuickReplies();
					replyList.setSelectedIndex( index );
				}

				listForm.setOption( 6, true );
				saveReplies( replies );
			}
			// Dismissed whatever the answer; clearing the field makes later results for this alert
			// fail the identity check.
			ScreenBase.dismissAlert( confirmDialog );

			confirmDialog = null;
		}
	}

	private static void saveReplies( final ObjectSet replies ) {

		try {
			// Rewrites the record in place when an id exists, otherwise passes -1 so a new record
			// is made.
			final Integer recordId = (Integer) AccountManager.getSettings()
					.get( 10003 );

			// store list, get new ID
			final int newRecordId = RecordStore
					.write( 8, 0,
							recordId != null ? recordId.intValue() : -1, replies );

			// commit id if no errors occured
			AccountManager.getSettings().put( 10003,
							new Integer( newRecordId ) );
			AccountManager.flushSettings();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

	}
}
