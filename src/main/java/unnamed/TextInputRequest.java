package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text typed on the contact screen as an SMS to the number the input box was opened for.
 */
final class TextInputRequest implements Runnable {
	private final ContactSearchScreen screen;
	private final String text;

	TextInputRequest(ContactSearchScreen screen, String text) {
		this.screen = screen;
		this.text = text;
	}

	public void run() {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + screen.lastInputTitle);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
		} catch (Exception e) {
			Logger.debug("SMS failed", e);
			ScreenBase.showMessage("Det gick inte att skicka SMS-meddelandet.", 4096, null);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception ignore) {
			}
		}
	}
}
