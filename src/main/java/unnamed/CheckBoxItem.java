/*
 * A form row showing a square box, filled when checked, beside its label cut to the space left. It
 * takes focus only while enabled; FIRE then flips the state, marks the item changed and notifies
 * its listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A check box with a label; FIRE toggles it and reports 8. */
public class CheckBoxItem extends FormItem {

    public boolean checked;

    public CheckBoxItem(int width, String label, boolean checked) {
        this(width, label, checked, true);
    }

    public CheckBoxItem(int width, String label, boolean checked, boolean enabled) {
        super(width);
        this.label = label;
        this.checked = checked;
        this.enabled = enabled;
    }

    public int getType() {
        return -4;
    }

    public boolean isChecked() {
        return checked;
    }

    public void notifyChanged() {
        changed();
        notifyListener(8);
    }

    boolean isFocusable() {
        return enabled;
    }

    int getHeight(Font f) {
        return f.getHeight() + 4;
    }

    void paint(Graphics g, int y, boolean focused, Font f) {
        // The box scales with the font, and the label starts box + 8 in, clipped to width - box -
        // 10.
        int box = f.getHeight() - 4;
        g.setColor(enabled ? 0 : 0x808080);
        g.drawRect(2, y + 4, box, box);
        if (checked) {
            g.fillRect(4, y + 6, box - 3, box - 3);
        }
        g.drawString(IconLoader.fitText(label == null ? "" : label, width - box - 10, f), box + 8, y + 2,
                Graphics.TOP | Graphics.LEFT);
    }

    boolean handleKey(int gameAction) {
        // On other keys, or when disabled, it returns false so the caller may handle the key.
        if (gameAction == Canvas.FIRE && enabled) {
            checked = !checked;
            notifyChanged();
            return true;
        }
        return false;
    }
}
