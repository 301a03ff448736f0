/*
 * Builds the agenda form for one day from an EventSelection. setSelection turns each event into a
 * row text inside a ChoiceItem2, and onResult writes the focused row back to the selection's
 * index. The command listener is also kept here, so the back key and FIRE can send backCommand and
 * selectCommand to it directly.
 */
package unnamed;

import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The day list: one row per occurrence ("09:00 - 10:00 Subject"), or a text when the day has none.
 * The focused row is kept in the shared EventSelection; FIRE on a row sends the select command.
 */
final class AgendaScreen extends FormBase implements ResultCallback {
    private final Command backCommand;
    private Command selectCommand;
    private CommandListener listener;
    private EventSelection selection;
    private ChoiceItem2 list;

    AgendaScreen(Displayable previous, Command back) {
        super(previous);
        backCommand = back;
    }

    public final void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        listener = l;
    }

    final void setEmptyText(String text) {
        addItem(0, new TextItem(nextId(true), null, text, -1));
    }

    final void setSelection(EventSelection selection) {
        this.selection = selection;
        int count = selection.size();
        String[] rows = new String[count];
        TimeZone zone = Validator.getTimeZone();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            Message event = (Message) selection.events.elementAt(i);
            sb.setLength(0);
            appendTimeRange(event, zone, sb);
            String subject = event.getString(1055745, null);
            // A missing or empty subject shows the placeholder text instead.
            rows[i] = sb.append(' ').append(Validator.isEmpty(subject) ? "<Inget \u00e4mne>" : subject).toString();
        }
        // A stored index outside the rows falls back to the first row. For example, 5 with only 3
        // events becomes 0, and with no events it also becomes 0.
        if (selection.index < 0 || selection.index >= count)
            selection.index = 0;
        boolean[] selected = new boolean[count];
        list = new ChoiceItem2(rows, selected, nextId(true), 3);
        list.setSelectedIndex(selection.index);
        list.setListener(this);
        addItem(0, list);
    }

    final void setSelectCommand(Command command) {
        selectCommand = command;
    }

    final Message getSelectedEvent() {
        return selection != null ? selection.getSelected() : null;
    }

    public final void onResult(FormBase form, FormItem item, int state) {
        if (item != list)
            return;
        selection.index = list.getSelectedIndex();
        // Only state 8 sends the select command, and only once both the command and the listener
        // are set; other states just move the focus.
        if (state == 8 && selectCommand != null && listener != null)
            listener.commandAction(selectCommand, this);
    }

    protected final boolean handleKeyPress(int keyCode) {
        // The back key is handled here instead of by the form, so the caller's listener receives
        // backCommand.
        if (ScreenBase.isBackKey(keyCode) && listener != null) {
            listener.commandAction(backCommand, this);
            return true;
        }
        return super.handleKeyPress(keyCode);
    }

    /**
     * Appends "09:00 - 10:00", "Hela dagen" for an all-day event, or the dates as well when the
     * event runs over more than one day ("14/3 09:00 - 15/3 10:00").
     */
    static void appendTimeRange(Message event, TimeZone zone, StringBuffer sb) {
        Date start = event.getDate(1055749);
        Date end = event.getDate(1055773);
        // Without both dates nothing is appended, so the row holds only the space and the subject.
        if (start == null || end == null)
            return;
        DateFormatter format = DateFormatter.getInstance();
        boolean allDay = event.getBoolean(1055757, false);
        // The end is treated as exclusive by moving it back 1 ms. An event from 09:00 to 00:00 the
        // next day therefore still counts as a single day.
        if (!Validator.spansDays(start, new Date(end.getTime() - 1L), zone)) {
            if (allDay)
                sb.append("Hela dagen");
            else
                sb.append(format.formatTime(start, false)).append(" - ").append(format.formatTime(end, false));
        } else if (allDay) {
            // A multi-day all-day event shows only dates, the last being the day before the
            // exclusive end. For example, start 14/3 and end 16/3 00:00 give "14/3 - 15/3".
            sb.append(format.formatShortDate(start)).append(" - ")
                    .append(format.formatShortDate(new Date(end.getTime() - 1L)));
        } else {
            sb.append(format.formatShortDate(start)).append(' ').append(format.formatTime(start, false))
                    .append(" - ").append(format.formatShortDate(end)).append(' ')
                    .append(format.formatTime(end, false));
        }
    }
}
