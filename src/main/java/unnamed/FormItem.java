package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of a FormBase. A plain FormItem is a spacer; the kinds extend it. Items report to their listener with
 * ResultCallback.onResult(form, item, code): -1 edit finished, 8 activated or value changed, 1/6 focus moved
 * up/down inside a list.
 */
public class FormItem {

    public String label;
    public String text;
    public Object cookie;

    protected int width;
    boolean enabled = true;
    boolean editable = true;
    ResultCallback listener;
    final Vector commands = new Vector();
    FormBase form;

    public FormItem(int width) {
        this.width = width;
    }

    public int getType() {
        return 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        changed();
    }

    public void setWidth(int width) {
        this.width = width;
        changed();
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void addCommand(Command c) {
        // Adding the same command twice has no effect.
        if (!commands.contains(c)) {
            commands.addElement(c);
            commandsChanged();
        }
    }

    public void removeCommand(Command c) {
        if (commands.removeElement(c)) {
            commandsChanged();
        }
    }

    private void commandsChanged() {
        // Only the focused item's commands are shown, so only then must the form reinstall them.
        if (form != null && form.currentItem == this) {
            form.installCommands();
        }
    }

    /**
     * A plain item never takes focus.
     */
    boolean isFocusable() {
        return false;
    }

    int getHeight(Font f) {
        // A labelled row is one font height plus 2. A spacer is half a font height.
        return label != null ? f.getHeight() + 2 : f.getHeight() / 2;
    }

    void paint(Graphics g, int y, boolean focused, Font f) {
        if (label != null) {
            g.setColor(enabled ? 0 : 0x808080);
            // The label is inset 2 pixels on each side, hence width - 4.
            g.drawString(IconLoader.fitText(label, width - 4, f), 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A key while the item has focus (game action); true when the item used it. */
    boolean handleKey(int gameAction) {
        return false;
    }

    void notifyListener(int code) {
        if (listener != null) {
            // The form passed is null once the item has been removed from it.
            listener.onResult(form, this, code);
        }
    }

    void changed() {
        // Changes to a detached item reach no form.
        if (form != null) {
            form.itemChanged();
        }
    }
}
