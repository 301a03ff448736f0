package unnamed;

import static org.junit.Assert.assertEquals;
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
        final int[] event = { 0 };
        final String[] seen = new String[1];
        field.setListener(new ResultCallback() {
            public void onResult(FormBase screen, FormItem item, int code) {
                event[0] = code;
                seen[0] = item.text;
            }
        });
        form.addItem(0, field);
        Emulator.key(form, form.getKeyCode(Canvas.FIRE));
        assertTrue(Emulator.display().getCurrent() instanceof TextBox);
        ((TextBox) Emulator.display().getCurrent()).setString("0701234567");
        Emulator.command(Commands.ok);

        assertEquals(-1, event[0]);
        assertEquals("0701234567", seen[0]);
        assertSame(form, Emulator.display().getCurrent());
    }
}
