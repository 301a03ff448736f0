/*
 * Picks one value from a list of names on a form. It keeps the index of the chosen name and copies
 * that name into the inherited text field. It draws a framed box with the value, an optional
 * detail at the right and a small arrow. handleKey turns LEFT/RIGHT into a step that wraps around
 * the list. FIRE either moves forward or keeps the current value, depending on kind. In both cases
 * the skipped flag is set and event 8 is reported to the listener. setSelectedIndex is the one
 * place that updates the index and the text together and then calls changed().
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A one-line chooser (popup/spinner): LEFT/RIGHT browse the values, FIRE steps to the next one and commits it.
 * Both report 8; isSkipped() tells a browse from a commit.
 */
public class ChoiceItem extends FormItem {

    private final String[] names;
    private final String[] details;
    private final short kind;
    private int selected;
    private boolean showLabel;
    private boolean skipped;

    public ChoiceItem(String label, String[] names, int width, short kind, int selected, boolean enabled) {
        // These constructors pass null details, so paint never draws a detail string for such
        // items.
        this(label, names, null, width, kind, selected);
        this.enabled = enabled;
    }

    public ChoiceItem(String label, String[] names, int width, short kind, int selected, ResultCallback listener) {
        this(label, names, null, width, kind, selected);
        setListener(listener);
    }

    public ChoiceItem(String label, String[] names, String[] details, int selected, int width) {
        // Kind 4 makes FIRE advance to the next value in handleKey, as kind 5 does.
        this(label, names, details, width, (short) 4, selected);
    }

    private ChoiceItem(String label, String[] names, String[] details, int width, short kind, int selected) {
        super(width);
        this.label = label;
        this.names = names;
        this.details = details;
        this.kind = kind;
        this.selected = selected;
        // An index outside the array, such as -1, leaves text null, and paint then shows an empty
        // value.
        this.text = selected >= 0 && selected < names.length ? names[selected] : null;
    }

    public int getType() {
        return -6;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        selected = index;
        text = index >= 0 && index < names.length ? names[index] : null;
        changed();
    }

    public String getValue(int index) {
        return names[index];
    }

    public void setShowLabel(boolean show) {
        showLabel = show;
        changed();
    }

    /** True when the last change only browsed to the value (LEFT/RIGHT) and FIRE has not committed it. */
    public boolean isSkipped() {
        return skipped;
    }

    boolean isFocusable() {
        // An empty names array makes the item unfocusable, and handleKey rejects keys for the same
        // reason, so the modulo by n below never sees zero.
        return enabled && names.length > 0;
    }

    int getHeight(Font f) {
        // For example, with a 12 px font the height is 28 when the label is shown and 16 when it
        // is not.
        return (showLabel && label != null ? 2 : 1) * f.getHeight() + 4;
    }

    void paint(Graphics g, int y, boolean focused, Font f) {
        if (showLabel && label != null) {
            super.paint(g, y, focused, f);
            y += f.getHeight();
        }
        g.setColor(enabled ? 0 : 0x808080);
        g.drawRect(2, y + 1, width - 5, f.getHeight() + 1);
        String value = text == null ? "" : text;
        if (details != null && selected >= 0 && selected < details.length) {
            g.drawString(details[selected], width - 14, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
        // The value is cut to width - 20 so it does not run into the arrow drawn at width - 10.
        g.drawString(IconLoader.fitText(value, width - 20, f), 4, y + 2, Graphics.TOP | Graphics.LEFT);
        int ax = width - 10;
        int ay = y + f.getHeight() / 2;
        g.fillTriangle(ax, ay - 2, ax + 6, ay - 2, ax + 3, ay + 2);
    }

    boolean handleKey(int gameAction) {
        if (!enabled || names.length == 0) {
            return false;
        }
        int n = names.length;
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            skipped = true;
            // Adding n - 1 instead of subtracting 1 keeps the sum non-negative before % n. With n
            // = 3 and selected 0, LEFT gives (0 + 2) % 3 = 2 and RIGHT gives 1. A negative
            // selection is treated as 0.
            setSelectedIndex(((selected < 0 ? 0 : selected) + (gameAction == Canvas.LEFT ? n - 1 : 1)) % n);
        } else if (gameAction == Canvas.FIRE) {
            skipped = false;
            // With no selection, FIRE picks 0. Kinds 4 and 5 advance with wrap-around, so index 2
            // of 3 becomes 0. Other kinds set the same index again, which still calls changed()
            // and reports 8.
            setSelectedIndex(selected < 0 ? 0 : kind == 4 || kind == 5 ? (selected + 1) % n : selected);
        } else {
            return false;
        }
        notifyListener(8);
        return true;
    }
}
