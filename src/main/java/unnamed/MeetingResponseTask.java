/*
 * The calendar processes the answer first, and a calendar error ends the run with a message. A
 * reply is sent when the command is not removal and the calendar did not flag the request as
 * stale. The answer commands are removed only after both steps succeed, so a failed attempt leaves
 * them in place for another try.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Answers the meeting request shown in the viewer: the answer (3 accepted, 5 tentative, 4 declined / removed) is
 * applied to the calendar, and, unless the meeting is only removed, sent to the organizer as a mail through the
 * outbox.
 */
final class MeetingResponseTask implements Runnable {
	private final MessageViewer viewer;
	private final Command command;
	private final int response;

	MeetingResponseTask(MessageViewer viewer, Command command, int response) {
		this.viewer = viewer;
		this.command = command;
		this.response = response;
	}

	public void run() {
		Account account = viewer.account;
		DeviceHolder mail = viewer.mailMessage;
		ConnectorSettings request = mail.getProperty(1054745);
		CalendarStore calendar = (CalendarStore) account.getDataStores().getDataStore(257);
		// A one-element array lets processResponse report the stale state back to this method.
		boolean[] stale = new boolean[1];
		// When the account has no calendar store, this step is skipped and the reply is still
		// sent.
		if (calendar != null && Result.isError(calendar.processResponse(request, response, stale))) {
			ScreenBase.showMessage("Det gick inte att uppdatera kalendern.", 4096, null);
			return;
		}
		if (command != Commands.removeFromCalendar && !stale[0]) {
			// Any response other than 3 or 5 gets the third prefix.
			String prefix = response == 3 ? "Accepterat: " : response == 5 ? "Prelimin\u00e4rt: " : "Avb\u00f6jt: ";
			String subject = prefix + (mail.getSubject() == null ? "" : mail.getSubject());
			// The header starts in folder 4 before sendMessage takes it.
			MailRecord header = new MailRecord((short) 4);
			header.subject = subject;
			MailDataStore store = account.getDataStores().getMailStore();
			DeviceHolder answer = MailDataStore.buildMail(header, subject, account.email,
					new Message(request).getOrganizer().getAddress(), null, null, null, "", null);
			ConnectorSettings part = new ConnectorSettings(request);
			// The response is stored under 1055764, the response status key that Message reads.
			part.put(1055764, new Integer(response));
			answer.put(1054745, part);
			if (!store.sendMessage(header, answer)) {
				ScreenBase.showMessage("Det gick inte att skicka svaret.", 4096, null);
				return;
			}
		}
		viewer.removeCommand(Commands.accept);
		viewer.removeCommand(Commands.tentative);
		viewer.removeCommand(Commands.notAccept);
		viewer.removeCommand(Commands.removeFromCalendar);
		ScreenBase.showMessage(command == Commands.removeFromCalendar ? "M\u00f6tet har tagits bort ur kalendern."
				: "Svaret har skickats.");
	}
}
