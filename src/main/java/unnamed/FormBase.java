package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A form of FormItems kept under int keys in the order they were first set. UP/DOWN move the focus over the items
 * that can take it (a focused list moves inside itself first); other keys go to the focused item. The focused
 * item's commands join the form's. A form can serve as the page of a MenuScreen tab (mode, setOption,
 * getOptionCodes).
 */
public class FormBase extends BaseScreen {

    /**
     * -1 while nothing has focus; otherwise it is the position of currentItem.
     */
    public int selectedIndex = -1;
    public FormItem currentItem;

    /**
     * Parallel to items: the same index holds a key and its item.
     */
    private final Vector keys = new Vector();
    private final Vector items = new Vector();
    private int scrollY;
    private boolean clearOnShow;

    public FormBase(Displayable previous) {
        super(false);
        this.previous = previous;
    }

    /** Pixel width for items; withScrollBar leaves room for the scroll bar. */
    public int nextId(boolean withScrollBar) {
        // A 240-pixel screen gives 236. The scroll bar is drawn 3 wide at the right edge.
        return getWidth() - (withScrollBar ? 4 : 0);
    }

    /** Puts the item under the key (in place of the key's old item); a null item removes the key. */
    public void addItem(int key, FormItem item) {
        if (item == null) {
            removeItem(key);
            return;
        }
        int pos = keys.indexOf(new Integer(key));
        // Set before the swap so the new item's changed() already reaches this form.
        item.form = this;
        if (pos >= 0) {
            FormItem old = (FormItem) items.elementAt(pos);
            // The replaced item is detached so its later changes no longer reach this form.
            old.form = null;
            items.setElementAt(item, pos);
            if (old == currentItem) {
                currentItem = item;
                // The focused item changed, so its commands must replace the old ones.
                installCommands();
            }
        } else {
            keys.addElement(new Integer(key));
            items.addElement(item);
        }
        // The first focusable item added to a form without focus takes it.
        if (currentItem == null && item.isFocusable()) {
            setMenuState(items.indexOf(item));
        }
        refresh();
    }

    public FormItem getItem(int key) {
        int pos = keys.indexOf(new Integer(key));
        return pos < 0 ? null : (FormItem) items.elementAt(pos);
    }

    public FormItem getItemAt(int pos) {
        return (FormItem) items.elementAt(pos);
    }

    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int key) {
        int pos = keys.indexOf(new Integer(key));
        if (pos >= 0) {
            FormItem item = (FormItem) items.elementAt(pos);
            item.form = null;
            keys.removeElementAt(pos);
            items.removeElementAt(pos);
            if (item == currentItem) {
                // Focus goes to the item that moved into the slot, or to the new last one. An
                // emptied form ends at -1.
                setMenuState(Math.min(pos, items.size() - 1));
            } else if (pos < selectedIndex) {
                // The removal shifts later items left; this keeps the index on the same focused
                // item.
                selectedIndex--;
            }
            refresh();
        }
    }

    public void clearItems() {
        for (int i = 0; i < items.size(); i++) {
            ((FormItem) items.elementAt(i)).form = null;
        }
        keys.removeAllElements();
        items.removeAllElements();
        currentItem = null;
        selectedIndex = -1;
        scrollY = 0;
        installCommands();
        refresh();
    }

    /** Before a page is built: clear drops the items and puts the focus on top; false keeps what is there. */
    public void reset(boolean clear) {
        if (clear) {
            clearItems();
        }
    }

    /** After a batch of addItem: focus the first item that takes it if none has it, and redraw. */
    public void rebuild() {
        // A focused item that stopped taking focus also starts the search.
        if (currentItem == null || !currentItem.isFocusable()) {
            for (int i = 0; i < items.size(); i++) {
                if (((FormItem) items.elementAt(i)).isFocusable()) {
                    setMenuState(i);
                    break;
                }
            }
        }
        installCommands();
        refresh();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setMenuState(int pos) {
        // Any position out of range clears the focus.
        selectedIndex = pos >= 0 && pos < items.size() ? pos : -1;
        currentItem = selectedIndex < 0 ? null : (FormItem) items.elementAt(selectedIndex);
        installCommands();
        refresh();
    }

    public void setFocus(int key) {
        FormItem item = getItem(key);
        if (item != null) {
            setMenuState(items.indexOf(item));
        }
    }

    public void setCurrent(int key, boolean scroll) {
        setFocus(key);
        if (scroll) {
            // Puts the focused item at the top of the view.
            scrollY = itemTop(selectedIndex);
        }
    }

    public FormItem getCurrentItem() {
        return currentItem;
    }

    public void setClearOnShow(boolean clear) {
        clearOnShow = clear;
    }

    public void setSoftKeysVisible(boolean visible) {
        setFullScreenMode(!visible);
    }

    public void warning(String text) {
        showMessage(text, 4096, null);
    }

    public static void hideWaitScreen() {
        closeAlerts(new int[] { 128, 256 });
    }

    protected void showNotify() {
        if (clearOnShow) {
            // Clears the focus first so rebuild gives it to the first focusable item, with the
            // view back at the top.
            setMenuState(-1);
            scrollY = 0;
            rebuild();
        }
        super.showNotify();
    }

    void itemChanged() {
        // A focused item that can no longer take focus hands it on.
        if (currentItem != null && !currentItem.isFocusable()) {
            rebuild();
        }
        refresh();
    }

    Vector screenCommands() {
        FormItem item = currentItem;
        // a list's commands act on its focused row: none is offered while no row is
        if (item == null || item.commands.isEmpty() || item instanceof ChoiceItem2 && ((ChoiceItem2) item).getLabel() == null) {
            return super.screenCommands();
        }
        Vector v = super.screenCommands();
        // the row's commands are read under their lock, as the screen's are: another thread may change them meanwhile
        synchronized (item.commands) {
            for (int i = 0; i < item.commands.size(); i++) {
                if (!v.contains(item.commands.elementAt(i))) {
                    v.addElement(item.commands.elementAt(i));
                }
            }
        }
        return v;
    }

    private int itemTop(int pos) {
        int y = 0;
        for (int i = 0; i < pos && i < items.size(); i++) {
            // Each item is followed by a 2-pixel gap, as in paintContent. Heights 20 and 14 give
            // itemTop(2) = 38.
            y += ((FormItem) items.elementAt(i)).getHeight(font) + 2;
        }
        return y;
    }

    protected void paintContent(Graphics g) {
        int w = getWidth();
        int h = getClientHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        FormItem focus = currentItem;
        if (focus != null && selectedIndex >= 0) {
            int top = itemTop(selectedIndex);
            int bottom = top + focus.getHeight(font);
            if (focus instanceof ChoiceItem2) {
                // For a list, only its focused row has to be on screen, one font height plus 2.
                top += ((ChoiceItem2) focus).focusOffset(font);
                bottom = top + font.getHeight() + 2;
            }
            // Scrolls just far enough to bring the focused area into view.
            if (top < scrollY) {
                scrollY = top;
            } else if (bottom > scrollY + h) {
                scrollY = bottom - h;
            }
        }
        int y = -scrollY;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            int ih = item.getHeight(font);
            // Items wholly above or below the view are not painted.
            if (y + ih >= 0 && y < h) {
                boolean focused = item == focus;
                // Lists draw their own focus, so they get no highlight band.
                if (focused && !(item instanceof ChoiceItem2)) {
                    g.setColor(0xc8dcf0);
                    g.fillRect(0, y, w, ih);
                }
                g.setFont(font);
                item.paint(g, y, focused, font);
            }
            y += ih + 2;
        }
        int total = y + scrollY;
        if (total > h) {
            g.setColor(0x808080);
            // The thumb starts at h*scrollY/total and is h*h/total long, at least 4. With h 200,
            // total 400 and scrollY 100 it spans 50 to 150.
            g.fillRect(w - 3, h * scrollY / total, 3, Math.max(h * h / total, 4));
        }
    }

    /** Called after a navigation key moved the focus; true when the form took the key itself. */
    public boolean handleNavigation(int gameAction) {
        return false;
    }

    protected boolean handleGameKey(int keyCode) {
        int action = gameAction(keyCode);
        // The focused item sees the key first; this is how a list moves inside itself.
        if (currentItem != null && currentItem.handleKey(action)) {
            return true;
        }
        if (action == UP || action == DOWN) {
            int step = action == UP ? -1 : 1;
            // Skips items that take no focus. Past either end it falls through to scrolling.
            for (int i = selectedIndex + step; i >= 0 && i < items.size(); i += step) {
                if (((FormItem) items.elementAt(i)).isFocusable()) {
                    setMenuState(i);
                    handleNavigation(action);
                    return true;
                }
            }
            // scrolls only while the items reach below the screen
            scrollY = Math.max(0, Math.min(itemTop(items.size()) - getClientHeight(), scrollY + step * (font.getHeight() + 2)));
            return true;
        }
        // FIRE that the item did not use runs the form's default command.
        return action == FIRE && fireDefault();
    }
}
