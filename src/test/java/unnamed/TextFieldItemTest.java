/*
 * Drives TextFieldItem through the emulated phone: FIRE on the form opens a TextBox editor, and
 * the OK command closes it, hands the outcome to the item's ResultCallback and shows the form
 * again. The tests check the code and text the callback gets. They also check that a message shown
 * from the callback sits over the form until its own OK, and that typed time and date strings
 * reach the field only when they parse.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextFieldItemTest {

    @BeforeClass
    public static void up() {
        Emulator.start();
    }

    @Test
    public void editEndsWithMinusOneAndTheNewText() {
        final FormBase form = new FormBase(null);
        TextFieldItem field = new TextFieldItem(form.nextId(true), "Telefon", "123", 1, 3, -5, true);
        // One-element arrays let the anonymous callback hand its values back, since it may only
        // read effectively final locals.
        final int[] event = { 0 };
        final String[] seen = new String[1];
        field.setListener(new ResultCallback() {
            public void onResult(FormBase screen, FormItem item, int code) {
                event[0] = code;
                seen[0] = item.text;
            }
        });
        form.addItem(0, field);
        // FIRE on the form opens the editor of the item at index 0; the next assertion shows a
        // TextBox took the display.
        Emulator.key(form, form.getKeyCode(Canvas.FIRE));
        assertTrue(Emulator.display().getCurrent() instanceof TextBox);
        ((TextBox) Emulator.display().getCurrent()).setString("0701234567");
        Emulator.command(Commands.ok);

        assertEquals(-1, event[0]);
        assertEquals("0701234567", seen[0]);
        assertSame(form, Emulator.display().getCurrent());
    }

    /** The device runs OK on the event thread here, so the listener's message comes before the form is shown again. */
    @Test
    public void aMessageGivenAsTheEditorClosesIsShownOverTheFormAndOkReturnsToIt() {
        FormBase form = new FormBase(null);
        TextFieldItem field = new TextFieldItem(form.nextId(true), "Telefon", "123", 1, 3, -5, true);
        field.setListener(new ResultCallback() {
            public void onResult(FormBase screen, FormItem item, int code) {
                ScreenBase.showMessage("Ange ett giltigt telefonnummer.");
            }
        });
        form.addItem(0, field);
        Emulator.key(form, form.getKeyCode(Canvas.FIRE));
        Emulator.command(Commands.ok);
        assertSame(form, Emulator.display().getCurrent());
        assertEquals("Ange ett giltigt telefonnummer.", ScreenBase.getCurrentAlert().text);
        Emulator.command(Commands.ok);
        assertNull(ScreenBase.getCurrentAlert());
        assertSame(form, Emulator.display().getCurrent());
    }

    /** Types the text in the field's editor and OKs it, as the user does. */
    static void type(TextFieldItem field, String text) {
        field.edit();
        // Lets the event thread show the editor first; the cast below needs the TextBox to be
        // current.
        Emulator.settle();
        ((TextBox) Emulator.display().getCurrent()).setString(text);
        Emulator.command(Commands.ok);
    }

    @Test
    public void typedTimeAndDateReachTheFieldAndUnreadableTextLeavesIt() {
        FormBase form = new FormBase(null);
        // The form is shown first so each editor closes back onto it, which the last assertion
        // checks.
        Emulator.show(form);
        TextFieldItem time = new TextFieldItem(form.nextId(true), "Starttid", 19 * 60, true);
        TextFieldItem day = new TextFieldItem(form.nextId(true), "Start", new Date(0), true);
        form.addItem(0, time);
        form.addItem(1, day);
        type(time, "18:30");
        // 18:30 is 1110 minutes, so the date is 66,600,000 ms after time zero: the field keeps a
        // time of day as a count from zero.
        assertEquals((18 * 60 + 30) * 60000L, time.getDate().getTime());
        type(day, "2026-12-24 07:05");
        Calendar c = Calendar.getInstance();
        c.setTime(day.getDate());
        // Packs year, month and day into one number, 20261224 here; Calendar months start at zero,
        // hence the +1.
        assertEquals(2026 * 10000 + 1224, c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
        // 07:05 traced the same way is 425 minutes.
        assertEquals(7 * 60 + 5, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        // Hour 25 and month 13 do not parse, so both fields keep the 18:30 and 2026-12-24 07:05
        // typed before.
        type(time, "25:00");
        type(day, "2026-13-01 10:00");
        assertEquals("18:30", time.text);
        assertEquals("2026-12-24 07:05", day.text);
        assertSame(form, Emulator.display().getCurrent());
    }
}
