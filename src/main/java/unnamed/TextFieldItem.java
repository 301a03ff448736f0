package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An editable field. Text fields (input type -5) are edited in a full-screen lcdui TextBox with the given
 * TextField constraints; time (-2, minutes of the day) and date (-3) fields as the text they show. OK stores the
 * value, shows the form again and reports -1 (a date or time that cannot be read leaves the field as it was).
 */
public class TextFieldItem extends FormItem implements CommandListener {

    public int maxLength = 256;
    public int lineCount;

    private final int constraints;
    private final int inputType;
    private Date date;
    private String inputMode;
    private Displayable editor;
    private Displayable returnTo;
    /** The editor OK or Avbryt closed last: the display may still show it until returnTo is shown. */
    private Displayable closed;
    /** The field whose editor was opened last. */
    private static TextFieldItem editing;

    public TextFieldItem(int width, String label, String text, int lines, int constraints, int inputType,
            boolean editable) {
        super(width);
        this.label = label;
        this.text = text == null ? "" : text;
        this.lineCount = lines;
        this.constraints = constraints;
        this.inputType = inputType;
        this.editable = editable;
    }

    public TextFieldItem(int width, String label, int minutesOfDay, boolean editable) {
        this(width, label, (String) null, 1, 0, -2, editable);
        // This is UTC milliseconds. For example, 18:30 is 1110 minutes, or 66,600,000 ms, which
        // format shows as 18:30 in GMT.
        setDate(new Date(minutesOfDay * 60000L));
    }

    public TextFieldItem(int width, String label, Date date, boolean editable) {
        this(width, label, (String) null, 1, 0, -3, editable);
        setDate(date);
    }

    public int getType() {
        return inputType;
    }

    public int getInputType() {
        return inputType;
    }

    public int getConstraints() {
        return constraints;
    }

    /** The value of a time or date field (time: minutes of the day as milliseconds since the epoch, UTC). */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        text = date == null ? "" : format(date);
        changed();
    }

    private String format(Date d) {
        // Time fields use GMT, so the stored minutes show as the same clock time in any device
        // zone. Dates use the device zone.
        Calendar c = Calendar.getInstance(inputType == -2 ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        c.setTime(d);
        String time = two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
        if (inputType == -2) {
            return time;
        }
        // Calendar months count from 0, hence the +1.
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
                + " " + time;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        changed();
    }

    public void setHint(String mode) {
        inputMode = mode;
    }

    boolean isFocusable() {
        // The field takes focus whenever it is enabled, even when it is not editable.
        return enabled;
    }

    int getHeight(Font f) {
        // One label row, at least one text row, and 6 pixels for the frame, which is drawn 1 pixel
        // down and 4 pixels taller than its rows.
        return (label != null ? f.getHeight() : 0) + Math.max(lineCount, 1) * f.getHeight() + 6;
    }

    void paint(Graphics g, int y, boolean focused, Font f) {
        super.paint(g, y, focused, f);
        if (label != null) {
            y += f.getHeight();
        }
        int h = Math.max(lineCount, 1) * f.getHeight() + 4;
        g.setColor(enabled && editable ? 0xffffff : 0xe6e6e6);
        g.fillRect(2, y + 1, width - 4, h);
        g.setColor(focused ? 0x3c78c8 : 0x808080);
        g.drawRect(2, y + 1, width - 5, h - 1);
        g.setColor(enabled ? 0 : 0x808080);
        String shown = text;
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer sb = new StringBuffer();
            // One star per character, so the length shows but not the content.
            for (int i = text.length(); i > 0; i--) {
                sb.append('*');
            }
            shown = sb.toString();
        }
        TextWrapper w = new TextWrapper(shown, f);
        w.setWidth(width - 10);
        // Only as many wrapped lines as lineCount (at least one) are drawn. The rest of the text
        // is not shown.
        for (int i = Math.min(w.getLineCount(), Math.max(lineCount, 1)); i > 0; i--) {
            g.drawString(w.nextLine(false), 5, y + 3, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
    }

    boolean handleKey(int gameAction) {
        if (gameAction == Canvas.FIRE && enabled && editable) {
            if (inputType == -1) notifyListener(8); // a field filled by its listener (compose's attachments)
            else edit();
            return true;
        }
        return false;
    }

    /** Opens the full-screen editor for this field (a date or time is edited as the text the field shows). */
    void edit() {
        TextBox tb;
        // The capacity is at least the current text length so TextBox accepts that text. It is at
        // least 1 because TextBox rejects a size of zero or less.
        int max = Math.max(maxLength, text.length());
        try {
            tb = new TextBox(label, text, max > 0 ? max : 1, constraints);
        } catch (IllegalArgumentException e) {
            // Text the constraints reject opens an empty editor instead.
            tb = new TextBox(label, "", max > 0 ? max : 1, constraints);
        }
        if (inputMode != null) {
            tb.setInitialInputMode(inputMode);
        }
        editor = tb;
        editor.addCommand(Commands.ok);
        editor.addCommand(Commands.cancel);
        editor.setCommandListener(this);
        // A menu over the current screen is skipped, so closing the editor returns to the form
        // beneath it.
        returnTo = ScreenBase.behindMenu(ScreenBase.display.getCurrent());
        // Static, so behindEditor and behindClosedEditor know only the last field opened.
        editing = this;
        ScreenBase.display.setCurrent(editor);
    }

    /** The screen a field's editor returns to while that editor is d (it stands for that screen); else d. */
    static Displayable behindEditor(Displayable d) {
        TextFieldItem f = editing;
        return f != null && d != null && d == f.editor ? f.returnTo : d;
    }

    /** The screen a field's closed editor is on its way back to while the display still shows that editor d; else d. */
    static Displayable behindClosedEditor(Displayable d) {
        TextFieldItem f = editing;
        return f != null && d != null && d == f.closed ? f.returnTo : d;
    }

    public void commandAction(Command c, Displayable d) {
        // Commands from an editor already closed or belonging to another field are ignored, so a
        // second press is not applied twice.
        if (d != editor) {
            return;
        }
        // editor is cleared and closed is set before the display switches, so behindClosedEditor
        // can map the old editor while it is still shown.
        editor = null;
        closed = d;
        // Cancel only returns to the form, and the field keeps its value.
        ScreenBase.display.setCurrent(returnTo);
        if (c == Commands.ok) {
            String typed = ((TextBox) d).getString();
            if (inputType != -2 && inputType != -3) {
                setText(typed);
                notifyListener(-1);
            } else {
                Date picked = parse(typed.trim());
                if (picked != null) {
                    setDate(picked);
                    notifyListener(-1);
                }
            }
        }
    }

    /** Reads a time ("18:30") or a date and time ("2026-12-24 18:30") as format writes it; null if it is none. */
    private Date parse(String s) {
        Calendar c = Calendar.getInstance(inputType == -2 ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        // Starts from the epoch, so a time yields minutes of the day only, with seconds and
        // milliseconds at zero.
        c.setTime(new Date(0));
        try {
            // A time has no space, so space is -1 and the hour starts at index 0.
            int space = s.indexOf(' ');
            int colon = s.indexOf(':', space + 1);
            int hour = Integer.parseInt(s.substring(space + 1, colon));
            int minute = Integer.parseInt(s.substring(colon + 1));
            if (inputType == -3) {
                // The year takes characters 0 to 3, and dashes must sit at 4 and 7.
                int month = Integer.parseInt(s.substring(5, 7));
                int day = Integer.parseInt(s.substring(8, space));
                // The day is checked only against 1 to 31, not against the month.
                if (s.charAt(4) != '-' || s.charAt(7) != '-' || month < 1 || month > 12 || day < 1 || day > 31) {
                    return null;
                }
                c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
                c.set(Calendar.MONTH, month - 1);
                c.set(Calendar.DAY_OF_MONTH, day);
            }
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            return c.getTime();
        } catch (RuntimeException e) {
            // Any format error, such as a missing colon, non-digits or a short string, gives null,
            // so the field keeps its value.
            return null;
        }
    }
}
