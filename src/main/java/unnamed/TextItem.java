/*
 * Lays out and paints wrapped read-only text inside a fixed width, keeping 18 px on the left for
 * the item icon and 18 px on the right for a status icon. getHeight and paint each build a
 * TextWrapper with the same styled font and textWidth, so the measured height matches the lines
 * drawn. A status icon set later through setIcon narrows that width and calls changed(). FIRE
 * passes event 8 to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Read-only text with an optional icon, style and status icon; with a listener or commands it can be picked. */
public class TextItem extends FormItem {

    private final int iconId;
    private final int style;
    private int statusIcon = -1;

    public TextItem(int width, String label, String text, int iconId) {
        this(width, label, text, iconId, 0);
    }

    public TextItem(int width, String label, String text, int iconId, int style) {
        super(width);
        this.label = label;
        this.text = text;
        this.iconId = iconId;
        this.style = style;
    }

    public int getType() {
        return -1;
    }

    public void setIcon(int iconId) {
        statusIcon = iconId;
        changed();
    }

    boolean isFocusable() {
        return enabled && (listener != null || !commands.isEmpty());
    }

    private Font textFont(Font f) {
        if (style == ScreenBase.STYLE_HEADING) {
            return Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
        }
        if (style == ScreenBase.statusStyle) {
            return Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_SMALL);
        }
        return f;
    }

    private int textWidth() {
        // Pixels left for text: with width 120 and both icons, 120 - 4 - 18 - 18 = 80.
        return width - 4 - (iconId != -1 ? 18 : 0) - (statusIcon != -1 ? 18 : 0);
    }

    int getHeight(Font f) {
        Font tf = textFont(f);
        TextWrapper w = new TextWrapper(text, tf);
        w.setWidth(textWidth());
        // Each wrapped line takes one height of the styled font, plus 4 px of padding (the text is
        // drawn 2 px down); the label line is measured in the base font.
        int h = w.getLineCount() * tf.getHeight() + 4;
        if (label != null) {
            h += f.getHeight();
        }
        // An item with an icon is never shorter than 20 px: one 12 px line gives 16, which is
        // raised to 20.
        return Math.max(h, iconId != -1 ? 20 : 0);
    }

    void paint(Graphics g, int y, boolean focused, Font f) {
        super.paint(g, y, focused, f);
        if (label != null) {
            // Skips the label's line height, as getHeight counts it.
            y += f.getHeight();
        }
        int x = 2;
        if (iconId != -1) {
            Image icon = IconLoader.getImage(iconId);
            g.drawImage(icon, x, y + 2, Graphics.TOP | Graphics.LEFT);
            x += 18;
        }
        if (statusIcon != -1) {
            g.drawImage(IconLoader.getImage(statusIcon), width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
        Font tf = textFont(f);
        g.setFont(tf);
        // Disabled text is grey 0x808080; enabled status-style text is dark grey 0x505050; all
        // other enabled text is black.
        g.setColor(enabled ? (style == ScreenBase.statusStyle ? 0x505050 : 0) : 0x808080);
        TextWrapper w = new TextWrapper(text, tf);
        w.setWidth(textWidth());
        // Counts down getLineCount times, so nextLine never runs past the end and never returns
        // null here.
        for (int i = w.getLineCount(); i > 0; i--) {
            g.drawString(w.nextLine(false), x, y + 2, Graphics.TOP | Graphics.LEFT);
            y += tf.getHeight();
        }
        // Puts the base font back so whatever paints next is not left in the styled font.
        g.setFont(f);
    }

    boolean handleKey(int gameAction) {
        // Only items with a listener take FIRE; an item that is focusable only through its
        // commands returns false and leaves the key to its caller.
        if (gameAction == Canvas.FIRE && listener != null) {
            notifyListener(8);
            return true;
        }
        return false;
    }
}
