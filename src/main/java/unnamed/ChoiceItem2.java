/*
 * Shows a list of rows on a form, with an optional label row above them. Each row has a name and
 * an optional right-aligned detail. Type 1 draws a circle marker, type 2 a square, and other types
 * no marker. The marks live in the selected array, which getSelected hands out as the same array
 * object. The focused row is a separate index, moved by UP/DOWN. On FIRE, type 1 clears every
 * other mark, type 2 toggles the focused mark, and other types only report. getSelectedIndices,
 * getValues and most calls of getValue derive their result from the marks; an implicit list
 * instead reads the focused row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of rows: type 1 exclusive (radio), 2 multiple (check boxes), 3 implicit (pick the focused row).
 * UP/DOWN move the focus inside the list (reported as 1/6), FIRE marks the row and reports 8.
 */
public class ChoiceItem2 extends FormItem {

    private final String[] names;
    private final String[] details;
    private final boolean[] selected;
    private final int type;
    private int focus;

    public ChoiceItem2(String[] names, boolean[] selected, int width, int type) {
        this(null, names, null, selected, width, type);
    }

    public ChoiceItem2(String label, String[] names, boolean[] selected, int width, int type) {
        this(label, names, null, selected, width, type);
    }

    public ChoiceItem2(String label, String[] names, String[] details, boolean[] selected, int width, int type) {
        super(width);
        this.label = label;
        this.names = names;
        this.details = details;
        // A null array is replaced by an all-false array sized to names, so every row starts
        // unmarked and paint can index it per row.
        this.selected = selected != null ? selected : new boolean[names.length];
        this.type = type;
    }

    public int getType() {
        return -7;
    }

    public int getSelectedIndex() {
        return focus;
    }

    public void setSelectedIndex(int index) {
        // No range check is made here. getLabel returns null and FIRE is ignored while the focus
        // is out of range.
        focus = index;
        changed();
    }

    public boolean[] getSelected() {
        return selected;
    }

    public int[] getSelectedIndices() {
        // There are two passes: the first counts the marks so the result has the exact size, and
        // the second fills it in row order. For example, marks {false, true, true} give [1, 2].
        int n = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                n++;
            }
        }
        int[] r = new int[n];
        for (int i = 0, j = 0; i < selected.length; i++) {
            if (selected[i]) {
                r[j++] = i;
            }
        }
        return r;
    }

    /** The chosen row's name: the focused row of an implicit list, else the first marked row (null if none). */
    public String getValue() {
        if (type == 3) {
            return getLabel();
        }
        int[] s = getSelectedIndices();
        return s.length > 0 ? names[s[0]] : null;
    }

    /** Names of the marked rows, null when none is marked. */
    public String[] getValues() {
        int[] s = getSelectedIndices();
        if (s.length == 0) {
            return null;
        }
        String[] r = new String[s.length];
        for (int i = 0; i < s.length; i++) {
            r[i] = names[s[i]];
        }
        return r;
    }

    /** The focused row's name. */
    public String getLabel() {
        return focus >= 0 && focus < names.length ? names[focus] : null;
    }

    boolean isFocusable() {
        return enabled && names.length > 0;
    }

    int getHeight(Font f) {
        // Every row, including the label row, is the font height plus 2. With a 12 px font, a
        // label and 3 rows, this gives 14 + 3 * 14 = 56.
        return (label != null ? f.getHeight() + 2 : 0) + names.length * (f.getHeight() + 2);
    }

    void paint(Graphics g, int y, boolean focused, Font f) {
        super.paint(g, y, focused, f);
        if (label != null) {
            y += f.getHeight() + 2;
        }
        int rh = f.getHeight() + 2;
        // The marker is 4 px smaller than the font height. Its filled mark is inset by 2 px and is
        // 3 px smaller still.
        int box = f.getHeight() - 4;
        for (int i = 0; i < names.length; i++, y += rh) {
            if (focused && i == focus) {
                g.setColor(0xc8dcf0);
                g.fillRect(0, y, width, rh);
            }
            g.setColor(enabled ? 0 : 0x808080);
            int x = 2;
            if (type == 1) {
                g.drawArc(x, y + 3, box, box, 0, 360);
                if (selected[i]) {
                    g.fillArc(x + 2, y + 5, box - 3, box - 3, 0, 360);
                }
                x += box + 4;
            } else if (type == 2) {
                g.drawRect(x, y + 3, box, box);
                if (selected[i]) {
                    g.fillRect(x + 2, y + 5, box - 3, box - 3);
                }
                x += box + 4;
            }
            int right = width - 2;
            if (details != null && i < details.length && details[i] != null) {
                g.drawString(details[i], right, y + 1, Graphics.TOP | Graphics.RIGHT);
                // The detail is drawn first at the right edge. The room left for the name then
                // shrinks by the detail's width plus a 4 px gap.
                right -= f.stringWidth(details[i]) + 4;
            }
            g.drawString(IconLoader.fitText(names[i], right - x, f), x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    boolean handleKey(int gameAction) {
        if (!enabled) {
            return false;
        }
        // UP stops at the first row and DOWN at the last. At either edge the key returns false, so
        // it is not consumed here.
        if (gameAction == Canvas.UP && focus > 0) {
            focus--;
            notifyListener(1);
            return true;
        }
        if (gameAction == Canvas.DOWN && focus < names.length - 1) {
            focus++;
            notifyListener(6);
            return true;
        }
        // An implicit list changes no mark on FIRE. It only reports 8, and getValue then reads the
        // focused row.
        if (gameAction == Canvas.FIRE && focus >= 0 && focus < names.length) {
            if (type == 1) {
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = i == focus;
                }
            } else if (type == 2) {
                selected[focus] = !selected[focus];
            }
            notifyListener(8);
            return true;
        }
        return false;
    }

    /** Pixel offset of the focused row inside the item, to keep it on screen. */
    int focusOffset(Font f) {
        // This uses the same row height as paint, and a negative focus counts as row 0. With a 12
        // px font, a label and focus 2, the offset is 14 + 2 * 14 = 42.
        return (label != null ? f.getHeight() + 2 : 0) + Math.max(focus, 0) * (f.getHeight() + 2);
    }
}
