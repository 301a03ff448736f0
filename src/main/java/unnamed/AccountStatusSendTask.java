package unnamed;

/**
 * Sends the message composed on a <code>ComposeScreen</code>.
 */
final class AccountStatusSendTask implements Runnable {
	private final ComposeScreen composeScreen;

	AccountStatusSendTask( ComposeScreen composeScreen ) {
		this.composeScreen = composeScreen;
	}

	public final void run() {
		final ComposeScreen extThis = this.composeScreen;
		boolean noError = false;
		// Fields 1 to 3 must all be valid before anything is saved or sent; otherwise the progress
		// is hidden and the user is asked to check the address.
		if ( !extThis.isValidField( 1 ) || !extThis.isValidField( 2 ) || !extThis.isValidField( 3 ) ) {
			FormBase.hideWaitScreen();
			ScreenBase.showMessage( "Kontrollera e-postadress", 4096, null );
		} else {
			extThis.saveFields();

			final Account account = extThis.mailStore.getAccount();

			Logger.notice( "ACCOUNT_STATUS:" + account.accountStatus );

			// whether the signature is used
			final boolean useSignature = Boolean.TRUE.equals( account.serviceHandler
			 .getValue( (short) 256, 0, 7 ) );
			// the signature text
			final String signature = ( String ) account.serviceHandler.getValue(
			 (short) 256, 0, 6 );

			// Add the signature, if the field is not empty
			if ( useSignature && signature != null && signature.length() != 0 && !extThis.body.endsWith( signature ) ) {
				extThis.body += "\n\n" + signature;
			}

			// If this was a reply or forward, we'll have attach the original
			// message body to it
			MailRecord oldMsg = null;

			if ( extThis.draft.referenceId != -1 ) {
				oldMsg = extThis.mailStore.getHeaderById( extThis.draft.referenceId );
			}
			if ( oldMsg != null ) {

				// States 2 and 5 mark the original as queued, and state 3 marks it as sent and
				// carries over the chosen original attachments.
				switch ( extThis.state ) {
				case 2:
				case 5:
					oldMsg.replied = true;
					extThis.mailStore.updateHeader( oldMsg );
					break;
				case 3:
					oldMsg.forwarded = true;
					extThis.mailStore.updateHeader( oldMsg );

					// if there was an original set of attachments for this,
					// add the checked ones to the message
					if ( extThis.originalAttachments != null ) {
						if ( extThis.attachments == null ) {
							extThis.attachments = new ObjectSet();
						}
						boolean[] signs = ( ( ChoiceItem2 ) ( ( FormBase ) extThis ).getItem( 9 ) )
						 .getSelected();
						// The selections are indexed the same as originalAttachments, so their
						// order must match.
						for ( int i = 0; i < signs.length; i++ ) {
							if ( signs[i] ) {
								extThis.attachments
								 .add( extThis.originalAttachments.elementAt( i ) );
								Logger.notice( "Adding " + extThis.originalAttachments.elementAt( i ) );
							}
						}
						if ( extThis.attachments.size() != 0 ) {
							extThis.draft.needsSave = true;
						}
					}
					break;
				}

				// append the old message to the new body
				DeviceHolder origMsg = extThis.mailStore.fetchMail( oldMsg.messageId,
				 oldMsg.folderId );
				if ( origMsg == null ) {
					origMsg = new DeviceHolder();
				}
				final String[] args = {
				    ( origMsg.getSubject() == null ? "" : origMsg.getSubject() ),
				    ( origMsg.getSender().getAddress() == null ? ""
				     : origMsg.getSender().getAddress() ),
				    ( origMsg.getDate() == null ? "" : origMsg.getDate().toString() ) };

				extThis.body += '\n'
				 + ErrorBuilder.format( "\n\n---------- Ursprungligt meddelande "
				  + "----------\n\u00C4mne: {0}\nFr\u00E5n: {1}\nDatum: "
				  + "{2}\n\n", args ) + '\n';
				String bodyText = origMsg.getBody();
				if ( bodyText == null ) {
					bodyText = "";
				}
				// When quotedBody is set it replaces the original body text in the quote.
				extThis.body += ( extThis.quotedBody == null ) ? bodyText : extThis.quotedBody;
			}

			final short currentState = extThis.draft.status;
			// The draft is set to status 2 while sending; an existing draft gets its previous
			// status back only after a successful send.
			extThis.draft.status = 2;
			extThis.updateDraft();

			ComposeScreen.prepareMessage( extThis.message );

			Logger.notice( "Sending with original id:" + extThis.message.getMessageId()
			 + " orig action:" + extThis.message.getOriginalAction() );

			if ( extThis.mailStore.sendMessage( extThis.draft, extThis.message ) ) {
				noError = true;

				if ( !extThis.isNewMessage ) {
					extThis.draft.status = currentState;
					extThis.mailStore.updateDraftStatus( extThis.draft );
				}
			} else {
				FormBase.hideWaitScreen();
				ScreenBase.showMessage( "Det gick inte att skicka e-postmeddelandet.", 4096, null );
			}
		}

		// The screen closes only on success; on failure it stays open under its message. The
		// progress is hidden either way.
		FormBase.hideWaitScreen();
		if ( noError ) {
			extThis.close();
		}
	}

}
