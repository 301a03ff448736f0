/*
 * Drives FormBase inside the headless emulator. Items are stored under integer keys, and adding
 * under a key that is already used replaces the item at that position. DOWN and UP key presses
 * move focus through the focusable items and into a choice list's own selection. A second test
 * paints a form that holds one short text, presses DOWN, and compares the pixels, so a text that
 * already fits must not scroll.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormBaseTest {

    @BeforeClass
    public static void up() {
        // key and paint go through the emulator's Display, so the emulator has to be running
        // before any form is shown.
        Emulator.start();
    }

    @Test
    public void keepsItemsByKeyAndMovesFocus() {
        FormBase form = new FormBase(null);
        int w = form.nextId(true);
        TextItem heading = new TextItem(w, null, "Rubrik", -1);
        CheckBoxItem check = new CheckBoxItem(w, "Ljud", false);
        ChoiceItem2 list = new ChoiceItem2(new String[] { "a", "b" }, null, w, 1);
        form.addItem(-1, heading);
        form.addItem(-7, check);
        form.addItem(-3, new FormItem(w));
        form.addItem(-4, list);
        CheckBoxItem replaced = new CheckBoxItem(w, "Vibration", true);
        // Key -7 already holds check, so the count stays at 4 and replaced takes position 1, the
        // slot check had.
        form.addItem(-7, replaced);

        assertEquals(4, form.getItemCount());
        assertSame(replaced, form.getItemAt(1));
        assertSame(replaced, form.getItem(-7));
        assertSame(list, form.getItem(-4));
        // the text without listener takes no focus: the first focusable item has it
        assertSame(replaced, form.currentItem);

        // getKeyCode turns the game action into the device key code, which Emulator.key then
        // presses and releases on the shown form.
        int down = form.getKeyCode(Canvas.DOWN);
        Emulator.key(form, down);
        // From replaced at index 1, focus moves past the plain FormItem at index 2 and lands on
        // the choice list at index 3.
        assertSame(list, form.getCurrentItem());
        assertEquals(3, form.getSelectedIndex());
        // A second DOWN while the list has focus is expected to move the list's own selection to 1
        // rather than leave the item.
        Emulator.key(form, down);
        assertEquals(1, list.getSelectedIndex());
        Emulator.key(form, form.getKeyCode(Canvas.UP));
        // After two UP presses, focus is expected to be back on replaced.
        Emulator.key(form, form.getKeyCode(Canvas.UP));
        assertSame(replaced, form.currentItem);
    }

    @Test
    public void textThatFitsIsNotScrolledAway() {
        FormBase form = new FormBase(null);
        form.addItem(0, new TextItem(form.nextId(true), null, "Inga h\u00e4ndelser har schemalagts f\u00f6r det h\u00e4r datumet.", -1));
        int[] before = pixels(Emulator.paint(form));
        Emulator.key(form, form.getKeyCode(Canvas.DOWN));
        // The whole ARGB pixel arrays are compared, so any scroll offset, however small, fails the
        // test.
        assertArrayEquals(before, pixels(Emulator.paint(form)));
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // With a scan length equal to the width, getRGB fills the array row after row, one int per
        // pixel.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
