/*
 * Keeps two parallel vectors, ids and pages, whose index is the tab position, plus the selected
 * index. getHost returns the page at that index, and titles, commands, keys and painting all go
 * through it. selectTab moves the visibility notices from the old page to the new one. The active
 * flag only blocks switching tabs by key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The tab host: a row of tabs under the title, each tab an id bound to a page (one page may serve several ids).
 * The first tab added is the selected one; its page builds itself, later switches call page.setOption(id, true).
 * The selected page is drawn below the tabs and gets the keys; LEFT/RIGHT that the page does not use switch tabs.
 * The page's commands are offered on the host; they go to the page's listener, else to the host's.
 */
public class MenuScreen extends ScreenBase {

    /**
     * The height of the tab strip in pixels; the page is drawn below it.
     */
    static final int TAB_HEIGHT = 20;

    private final Vector ids = new Vector();
    private final Vector pages = new Vector();
    /**
     * This stays -1 until the first addEntry; getHost returns null until then.
     */
    private int selected = -1;
    private boolean active = true;

    /**
     * Adding the same id twice draws two tabs, but selectTab and getHost(id) find only the first.
     */
    public void addEntry(int id, ScreenBase page) {
        page.homeScreen = this;
        ids.addElement(new Integer(id));
        pages.addElement(page);
        if (selected < 0) {
            selected = 0;
            installCommands();
        }
        repaint();
    }

    public void selectTab(int id) {
        int index = ids.indexOf(new Integer(id));
        if (index < 0) {
            return;
        }
        ScreenBase old = getHost();
        // Reselecting the current tab skips the hide notice, but setOption and the show notice
        // still run.
        if (old != null && index != selected) {
            old.onVisibilityChanged(selected, false);
        }
        selected = index;
        ScreenBase page = getHost();
        page.setOption(id, true);
        // When the host is not shown, showNotify sends the show notice later instead.
        if (isShown()) {
            page.onVisibilityChanged(index, true);
        }
        installCommands();
        repaint();
    }

    public void updateTab(int id) {
        if (ids.indexOf(new Integer(id)) >= 0) {
            repaint();
        }
    }

    public ScreenBase getHost() {
        return selected < 0 ? null : (ScreenBase) pages.elementAt(selected);
    }

    public ScreenBase getHost(int id) {
        int index = ids.indexOf(new Integer(id));
        return index < 0 ? null : (ScreenBase) pages.elementAt(index);
    }

    public void initLayout() {
        resize(getWidth(), getHeight());
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        ScreenBase page = getHost();
        String t = page == null ? null : page.getTitle();
        return t != null ? t : super.getTitle();
    }

    Vector screenCommands() {
        ScreenBase page = getHost();
        if (page == null) {
            return super.screenCommands();
        }
        // The page's commands come first; the host's own commands are appended only when the page
        // lacks them.
        Vector v = page.activeCommands(); // a copy
        for (int i = 0; i < commands.size(); i++) {
            if (!v.contains(commands.elementAt(i))) {
                v.addElement(commands.elementAt(i));
            }
        }
        return v;
    }

    void fireCommand(Command c) {
        ScreenBase page = getHost();
        // The page handles the command itself only when it has a listener and the command is one
        // of its own. Otherwise the host's listener gets it, and the page is the last fallback.
        if (page != null && page.listener != null && page.screenCommands().contains(c)) {
            page.fireCommand(c);
        } else if (listener != null) {
            listener.commandAction(c, this);
        } else if (page != null) {
            page.fireCommand(c);
        }
    }

    protected void paintView(Graphics g) {
        int w = getWidth();
        int n = pages.size();
        g.setColor(0xdce6f0);
        g.fillRect(0, 0, w, TAB_HEIGHT);
        for (int i = 0; i < n; i++) {
            // Integer division spreads the remainder across tabs. For w=176 and n=3, the tabs
            // start at 0, 58 and 117 with widths 58, 59 and 59, and the last tab ends exactly at
            // w.
            int x = w * i / n;
            int cw = w * (i + 1) / n - x;
            if (i == selected) {
                g.setColor(0xffffff);
                g.fillRect(x, 0, cw, TAB_HEIGHT);
            }
            int id = ((Integer) ids.elementAt(i)).intValue();
            int[] codes = ((ScreenBase) pages.elementAt(i)).getOptionCodes(id);
            // A tab gets an icon only when its first option code is not -1.
            if (codes.length > 0 && codes[0] != -1) {
                g.drawImage(IconLoader.getImage(codes[0]), x + cw / 2, TAB_HEIGHT / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0x808080);
            g.drawLine(x + cw - 1, 0, x + cw - 1, TAB_HEIGHT - 1);
        }
        ScreenBase page = getHost();
        if (page != null) {
            // The page is never itself shown, so it is given the host's screen size before it
            // paints.
            page.screenWidth = screenWidth;
            page.screenHeight = screenHeight;
            g.translate(0, TAB_HEIGHT);
            // The page's clip is the screen height minus the header and the tab strip.
            g.setClip(0, 0, w, screenHeight - getHeaderHeight() - TAB_HEIGHT);
            g.setFont(page.font);
            page.paintView(g);
            g.translate(0, -TAB_HEIGHT);
        }
    }

    protected boolean handleKeyPress(int keyCode) {
        ScreenBase page = getHost();
        if (page == null) {
            return false;
        }
        // The page's commands are installed again after it takes a key, since the key may have
        // changed them.
        if (page.handleKeyPress(keyCode) || page.handleKeyAction(keyCode, gameAction(keyCode))) {
            page.installCommands();
            return true;
        }
        int action = gameAction(keyCode);
        if (active && pages.size() > 1 && (action == LEFT || action == RIGHT)) {
            int n = pages.size();
            // Adding n-1 moves left with wrap-around. For n=3, LEFT from tab 0 gives (0+2)%3 = 2,
            // and RIGHT from tab 2 gives 0.
            selectTab(((Integer) ids.elementAt((selected + (action == LEFT ? n - 1 : 1)) % n)).intValue());
            return true;
        }
        return false;
    }

    /** True while MicroEmulator's own command menu is current (a plain List; the program's lists extend it): not a page switch. */
    static boolean deviceMenu() {
        // The exact class is compared, so subclasses of List never count.
        return display != null && display.getCurrent() != null && display.getCurrent().getClass() == List.class;
    }

    protected void showNotify() {
        super.showNotify();
        ScreenBase page = getHost();
        if (page != null && !deviceMenu()) {
            page.onVisibilityChanged(selected, true);
        }
    }

    protected void hideNotify() {
        super.hideNotify();
        ScreenBase page = getHost();
        // Pages that report keepsShown are not told they are hidden when the host is hidden.
        if (page != null && !page.keepsShown()) {
            page.onVisibilityChanged(selected, false);
        }
    }
}
