/*
 * Draws a month grid for a hosting screen and turns its keys into date changes. selected always
 * holds the start of a day in the app's time zone. Every move, setDate and setEvents repaints
 * through the parent, which the host supplies and may replace with setParent. The host calls paint
 * with its size and passes keys to handleKey and handleKeyAction; FIRE goes back to the host's
 * listener as the select command.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Month overview of the calendar: a week-per-row grid (Monday first) with the selected day
 * highlighted, today framed and days that hold appointments marked. Arrows move the selection,
 * FIRE sends the select command, '*' and '#' page a month back and forward.
 */
final class CalendarView {
    /**
     * Column headers in grid order, matching the Monday-first column formula in paint.
     */
    private static final String[] WEEKDAYS = { "M", "T", "O", "T", "F", "L", "S" };

    private Displayable parent;
    private final Command selectCommand;
    private final CommandListener listener;
    /**
     * Looked up by dayKey in paint; stays null until setEvents is called.
     */
    private ConnectorSettings busyDays;
    private final Calendar selected = Calendar.getInstance(Validator.getTimeZone());

    CalendarView(Displayable parent, Command[] commands, Command select, CommandListener listener) {
        this.parent = parent;
        this.selectCommand = select;
        this.listener = listener;
        selected.setTime(Validator.startOfDay(null));
    }

    final void setParent(Displayable parent) {
        this.parent = parent;
    }

    /** Day keys (yyyymmdd) of the days that hold appointments. */
    final void setEvents(ConnectorSettings dayKeys) {
        busyDays = dayKeys;
        repaint();
    }

    /** True until the store has handed the view its busy days. */
    final boolean isSyncing() {
        return busyDays == null;
    }

    final void setDate(Date date) {
        selected.setTime(Validator.startOfDay(date));
        repaint();
    }

    final Date getDate() {
        return selected.getTime();
    }

    final void pageForward(int field) {
        move(field, 1);
    }

    final void pageBack(int field) {
        move(field, -1);
    }

    /** Moves the selection by amount units of a Calendar field, keeping the day within the month. */
    private void move(int field, int amount) {
        if (field == Calendar.DATE) {
            // Adding half a day beyond the whole days and then truncating lands inside the target
            // day even when a day is 23 or 25 hours long. From midnight, +1 gives 36 hours later,
            // which truncates to the next midnight.
            selected.setTime(new Date(selected.getTime().getTime() + amount * 86400000L + 43200000L));
            selected.setTime(Validator.startOfDay(selected.getTime()));
        } else {
            int day = selected.get(Calendar.DATE);
            // Setting the day to 1 first keeps a month change from spilling over. The old day is
            // then clamped to the new month's length, so January 31 plus one month becomes
            // February 28, or 29 in a leap year.
            selected.set(Calendar.DATE, 1);
            selected.set(field, selected.get(field) + amount);
            selected.set(Calendar.DATE, Math.min(day,
                    Validator.daysInMonth(selected.get(Calendar.MONTH), selected.get(Calendar.YEAR))));
        }
        repaint();
    }

    final boolean handleKey(int keyCode) {
        // Star and pound are raw key codes, checked apart from game actions; true means the key
        // was used.
        if (keyCode == Canvas.KEY_STAR) {
            pageBack(Calendar.MONTH);
            return true;
        }
        if (keyCode == Canvas.KEY_POUND) {
            pageForward(Calendar.MONTH);
            return true;
        }
        return false;
    }

    final boolean handleKeyAction(int keyCode, int gameAction) {
        switch (gameAction) {
        case Canvas.LEFT:
            move(Calendar.DATE, -1);
            return true;
        case Canvas.RIGHT:
            move(Calendar.DATE, 1);
            return true;
        case Canvas.UP:
            // Up and down move a week, which is one grid row.
            move(Calendar.DATE, -7);
            return true;
        case Canvas.DOWN:
            move(Calendar.DATE, 7);
            return true;
        case Canvas.FIRE:
            // FIRE is reported to the listener with the parent as source, and is consumed even
            // when no listener is set.
            if (listener != null && selectCommand != null)
                listener.commandAction(selectCommand, parent);
            return true;
        default:
            return false;
        }
    }

    private void repaint() {
        // A ScreenBase parent is refreshed through its own method, any other Canvas is repainted,
        // and other parents get nothing.
        if (parent instanceof ScreenBase)
            ((ScreenBase) parent).refresh();
        else if (parent instanceof Canvas)
            ((Canvas) parent).repaint();
    }

    final void paint(Graphics g, int width, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int line = font.getHeight() + 2;
        g.setColor(0xeefefe);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(bold);
        g.drawString(DateText.formatMonthYear(selected.get(Calendar.MONTH), selected.get(Calendar.YEAR)), width / 2,
                1, Graphics.TOP | Graphics.HCENTER);
        int cell = width / 7;
        int cellHeight = Math.max(line, (height - 2 * line) / 6);
        for (int i = 0; i < 7; i++)
            g.drawString(WEEKDAYS[i], i * cell + cell / 2, line, Graphics.TOP | Graphics.HCENTER);

        Calendar day = Calendar.getInstance(selected.getTimeZone());
        day.setTime(selected.getTime());
        day.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (value + 5) % 7 puts Monday (2) in
        // column 0 and Sunday (1) in column 6.
        int column = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = Validator.daysInMonth(day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        Calendar today = Calendar.getInstance(selected.getTimeZone());
        // getInstance holds the current time, so this marks the real today, not the selection.
        int todayKey = Validator.dayKey(today);
        for (int d = 1, row = 0; d <= days; d++) {
            day.set(Calendar.DATE, d);
            int key = Validator.dayKey(day);
            int x = column * cell;
            int y = 2 * line + row * cellHeight;
            // Only the day number is compared, since the grid always shows the selected month.
            if (d == selected.get(Calendar.DATE)) {
                g.setColor(0xb4b4b4);
                g.fillRect(x, y, cell, cellHeight);
            }
            g.setColor(0);
            if (key == todayKey)
                g.drawRect(x, y, cell - 1, cellHeight - 1);
            boolean busy = busyDays != null && busyDays.containsKey(key);
            g.setFont(busy ? bold : font);
            g.drawString(Integer.toString(d), x + cell / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            if (busy)
                g.fillRect(x + cell / 2 - 1, y + cellHeight - 4, 3, 3);
            // After the seventh column, the next day starts a new row.
            if (++column == 7) {
                column = 0;
                row++;
            }
        }
    }
}
