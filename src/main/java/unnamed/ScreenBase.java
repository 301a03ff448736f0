package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Base of every screen: a Canvas with its own title bar (icon or logo, title, step counter, caption line, progress
 * bar), tracked commands and key hooks, and the static manager of the program's modal alerts, which are drawn over
 * the current screen while their two commands replace the screen's.
 */
public abstract class ScreenBase extends Canvas {

    public static final int STYLE_HEADING = 1;
    public static final int statusStyle = 2;
    public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static boolean splashShowing;
    public static boolean pinRequired;
    public static Display display;
    static MIDlet midlet;

    static AttachTarget appTarget;
    /** Run on every key press and soft-key command (the app marks user activity with it). */
    public static Runnable activity;
    private static final Vector alerts = new Vector();
    private static ScreenBase shown;
    private static ScreenBase alertHost;
    /** The alert host being left for its previous screen (Display.setCurrent takes effect later). */
    private static ScreenBase leaving;
    /** MicroEmulator's command menu, still current while the command picked from it runs, and the screen it was opened on. */
    private static Displayable menu;
    private static Displayable menuOwner;

    public Displayable previous;
    public Displayable homeScreen;
    public int dialogState;
    public int mode;
    protected Font font = Font.getDefaultFont();
    protected int screenWidth;
    protected int screenHeight;
    protected int bottomPadding;

    private String heading;
    private Image logo;
    private int titleIcon = -1;
    private int stepTotal = -1;
    private int step;
    private int spanTotal = -1;
    private int spanDone;
    final Vector commands = new Vector();
    private final Vector installed = new Vector();
    private boolean standalone;
    CommandListener listener;

    protected ScreenBase() {
        // Registered with the Canvas once. The overridden setCommandListener only swaps
        // `listener`, so every command passes through dispatch and an open alert sees it first.
        super.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                userActive();
                Displayable cur = display == null ? null : display.getCurrent();
                // A current Displayable that is neither d nor one of these screens is taken as the
                // command menu opened over d, which behindMenu then maps back to d.
                if (cur != null && cur != d && !(cur instanceof ScreenBase)) {
                    menu = cur;
                    menuOwner = d;
                }
                dispatch(c);
            }
        });
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /** Gives the toolkit its Display and the app's sink for answers to alerts shown without a target. */
    public static void init(MIDlet midlet, AttachTarget target) {
        ScreenBase.midlet = midlet;
        display = Display.getDisplay(midlet);
        appTarget = target;
    }

    /** The given current Displayable, or the program's screen behind it when it is the device's command menu. */
    public static Displayable behindMenu(Displayable d) {
        return d != null && d == menu ? menuOwner : d;
    }

    static void userActive() {
        Runnable r = activity;
        if (r != null) {
            r.run();
        }
    }

    protected abstract void paintView(Graphics g);

    protected void paint(Graphics g) {
        // A tab page paints inside its host, so only a stand-alone screen records itself as shown.
        if (!hosted()) {
            shown = this;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        int hh = getHeaderHeight();
        // The header is drawn in full-screen coordinates. The view is then shifted down by the
        // header height and clipped to the rest, and the top alert is drawn last over the whole
        // screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        paintHeader(g, screenWidth);
        g.translate(0, hh);
        g.setClip(0, 0, screenWidth, screenHeight - hh);
        g.setFont(font);
        paintView(g);
        g.translate(0, -hh);
        g.setClip(0, 0, screenWidth, screenHeight);
        Alert a = getCurrentAlert();
        if (a != null) {
            a.paint(g, screenWidth, screenHeight);
        }
    }

    void paintHeader(Graphics g, int w) {
        int h = titleHeight();
        g.setColor(0x003c78);
        g.fillRect(0, 0, w, h);
        int x = 2;
        if (logo != null) {
            g.drawImage(logo, x, h / 2, Graphics.LEFT | Graphics.VCENTER);
            x += logo.getWidth() + 2;
        } else if (titleIcon != -1) {
            // A title icon advances the title by a fixed 18 px, whatever its image width; a logo
            // takes precedence over it.
            g.drawImage(IconLoader.getImage(titleIcon), x, h / 2, Graphics.LEFT | Graphics.VCENTER);
            x += 18;
        }
        g.setColor(0xffffff);
        g.setFont(titleFont);
        // The step counter appears only when stepTotal > 0, for example "2/5". The title is then
        // fitted into the width left of it.
        String stepText = stepTotal > 0 ? step + "/" + stepTotal : null;
        int right = w - 2;
        if (stepText != null) {
            g.drawString(stepText, right, 2, Graphics.TOP | Graphics.RIGHT);
            right -= titleFont.stringWidth(stepText) + 4;
        }
        String title = getTitle();
        if (title != null) {
            g.drawString(IconLoader.fitText(title, right - x, titleFont), x, 2, Graphics.TOP | Graphics.LEFT);
        }
        int y = h;
        if (heading != null) {
            g.setColor(0xdce6f0);
            g.fillRect(0, y, w, font.getHeight() + 2);
            g.setColor(0);
            g.setFont(font);
            g.drawString(IconLoader.fitText(heading, w - 4, font), 2, y + 1, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + 2;
        }
        if (spanTotal > 0) {
            g.setColor(0xb4b4b4);
            g.fillRect(0, y, w, 4);
            g.setColor(0x3c78c8);
            // The bar width is w * done / total, capped at full. With w 240 and 3 of 4 done it is
            // 180 px, and done beyond total draws 240.
            g.fillRect(0, y, w * Math.min(spanDone, spanTotal) / spanTotal, 4);
        }
    }

    private int titleHeight() {
        // At least 16 plus 4, so a 12 px font still gives a 20 px title bar.
        return Math.max(titleFont.getHeight(), 16) + 4;
    }

    public int getHeaderHeight() {
        // A tab page's view begins below its host's header and tab row.
        if (hosted()) {
            return ((MenuScreen) homeScreen).getHeaderHeight() + MenuScreen.TAB_HEIGHT;
        }
        // Must match what paintHeader draws: the title bar, a heading line (font height + 2) when
        // set, and a 4 px bar when spanTotal > 0.
        return titleHeight() + (heading != null ? font.getHeight() + 2 : 0) + (spanTotal > 0 ? 4 : 0);
    }

    public int getScreenHeight() {
        return screenHeight - getHeaderHeight();
    }

    public int getClientHeight() {
        return screenHeight - getHeaderHeight() - bottomPadding;
    }

    /** True when the given size differs from the size this screen was laid out for. */
    public boolean checkSize(int w, int h) {
        return w != screenWidth || h != screenHeight;
    }

    public void resize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        refresh();
    }

    protected void sizeChanged(int w, int h) {
        resize(w, h);
    }

    /** True while this screen is a tab page inside its MenuScreen (not shown on its own). */
    boolean hosted() {
        // standalone is set by showNotify, so a tab page that was once shown by itself stops
        // counting as hosted.
        return homeScreen instanceof MenuScreen && !standalone;
    }

    /** A tab page counts as shown while its host is shown with this page selected. */
    public boolean isShown() {
        if (hosted()) {
            MenuScreen host = (MenuScreen) homeScreen;
            return host.isShown() && host.getHost() == this;
        }
        return super.isShown();
    }

    /** Repaints this screen, or the tab host showing it (a tab page's own repaint() is not seen). */
    public void refresh() {
        if (hosted()) {
            ((MenuScreen) homeScreen).repaint();
        } else {
            repaint();
        }
    }

    public Displayable getPreviousScreen() {
        return previous;
    }

    public void setTitle(String title) {
        super.setTitle(title);
        refresh();
    }

    public void setTitleIcon(int iconId) {
        titleIcon = iconId;
        refresh();
    }

    public void setIcon(Image image) {
        logo = image;
        refresh();
    }

    public void setHeading(String text) {
        heading = text;
        refresh();
    }

    public void setTicker(String text) {
        setTicker(text == null ? null : new Ticker(text));
    }

    public void setLayout(int total, int current) {
        stepTotal = total;
        step = current;
        refresh();
    }

    public void setSpan(int total, int done) {
        spanTotal = total;
        spanDone = done;
        refresh();
    }

    /** Shows page `page` of this screen (a MenuScreen tab switch calls it with draw = true). */
    public void setOption(int page, boolean draw) {
        mode = page;
        if (draw) {
            refresh();
        }
    }

    /** Icon ids for the tab of the given page: the title icon. */
    public int[] getOptionCodes(int page) {
        return new int[] { titleIcon };
    }

    // ---- commands

    public void addCommand(Command c) {
        // Null and repeated commands are ignored, so the list holds each command once. Every
        // change reinstalls the commands on the event thread.
        if (c != null && !commands.contains(c)) {
            commands.addElement(c);
            installCommands();
        }
    }

    public void removeCommand(Command c) {
        if (commands.removeElement(c)) {
            installCommands();
        }
    }

    public boolean hasCommand(Command c) {
        return commands.contains(c);
    }

    public void resetCommands() {
        commands.removeAllElements();
        installCommands();
    }

    public void setCommandListener(CommandListener l) {
        listener = l;
    }

    /** Commands offered now: the top alert's while one is up, else the screen's own. */
    Vector activeCommands() {
        Alert a = getCurrentAlert();
        // Alert commands go only to the screen that is current or was last shown. A screen left
        // behind keeps its own.
        if (a != null && (current() == this || shown == this)) {
            Vector v = new Vector();
            if (a.okCommand != null) {
                v.addElement(a.okCommand);
            }
            if (a.cancelCommand != null) {
                v.addElement(a.cancelCommand);
            }
            return v;
        }
        return screenCommands();
    }

    /** A copy of the screen's commands, taken under their lock: another thread may change them meanwhile. */
    Vector screenCommands() {
        Vector v = new Vector();
        synchronized (commands) {
            for (int i = 0; i < commands.size(); i++) {
                v.addElement(commands.elementAt(i));
            }
        }
        return v;
    }

    void installCommands() {
        if (hosted()) {
            ((MenuScreen) homeScreen).installCommands();
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                // Locked on installed because installNow compares and edits that list in several
                // steps.
                synchronized (installed) {
                    installNow();
                }
            }
        };
        // the device's command menu may only change on the event thread (it also updates it when a screen is shown)
        onEventThread(r);
    }

    /** Runs r on the event thread after what is queued there (at once where there is no display). */
    static void onEventThread(Runnable r) {
        if (display != null) {
            display.callSerially(r);
        } else {
            r.run();
        }
    }

    private void installNow() {
        Vector active = activeCommands(); // a copy
        Command[] want = new Command[active.size()];
        active.copyInto(want);
        // the device orders commands of one type and priority as they were added: those from the first that differs
        // from the screen's order are put on again behind the ones that stay
        int keep = 0;
        // For example, installed [A, B, C] and wanted [A, C] give keep 1, so B and C are removed
        // and C is added again.
        while (keep < installed.size() && keep < want.length && installed.elementAt(keep) == want[keep]) {
            keep++;
        }
        // Removed from the end, so the indexes still to visit stay valid.
        for (int i = installed.size() - 1; i >= keep; i--) {
            super.removeCommand((Command) installed.elementAt(i));
            installed.removeElementAt(i);
        }
        for (int i = keep; i < want.length; i++) {
            super.addCommand(want[i]);
            installed.addElement(want[i]);
        }
    }

    /** A command from the device: the top alert's go to the alert, the rest to the listener. */
    void dispatch(Command c) {
        Alert a = getCurrentAlert();
        if (a != null) {
            // While an alert is up, every other command is dropped and never reaches the listener.
            if (c == a.okCommand || c == a.cancelCommand) {
                a.select(c);
            }
            return;
        }
        fireCommand(c);
    }

    void fireCommand(Command c) {
        if (listener != null && c != null) {
            listener.commandAction(c, this);
        }
    }

    protected Command getDefaultCommand(int view) {
        return null;
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        userActive();
        Alert a = getCurrentAlert();
        if (a != null) {
            // An open alert takes all keys; the screen's own key handling and repaint are skipped.
            a.keyPressed(gameAction(keyCode));
            return;
        }
        if (!handleKeyPress(keyCode)) {
            handleKeyAction(keyCode, gameAction(keyCode));
        }
        refresh();
    }

    protected void keyRepeated(int keyCode) {
        // Holding FIRE does not repeat the default command; other keys repeat as fresh presses.
        if (gameAction(keyCode) != FIRE) {
            keyPressed(keyCode);
        }
    }

    int gameAction(int keyCode) {
        // getGameAction rejects invalid key codes with IllegalArgumentException; these count as
        // game action 0.
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected boolean handleKeyPress(int keyCode) {
        return false;
    }

    protected boolean handleKeyAction(int keyCode, int gameAction) {
        return gameAction == FIRE && fireDefault();
    }

    boolean fireDefault() {
        Command c = getDefaultCommand(0);
        if (c != null) {
            fireCommand(c);
        }
        return c != null;
    }

    public static boolean isBackKey(int keyCode) {
        return keyCode == -8 || keyCode == -11;
    }

    // ---- visibility

    protected void showNotify() {
        // Marks the screen as on its own, so hosted() turns false even if its home is a
        // MenuScreen.
        standalone = true;
        shown = this;
        installCommands();
        onVisibilityChanged(0, true);
    }

    protected void hideNotify() {
        onVisibilityChanged(0, false);
        // still current when shown again over itself (MicroEmulator hides it after showing it): still on its own
        standalone = super.isShown();
        if (MenuScreen.deviceMenu()) {
            // MicroEmulator's command menu opened over this screen: this screen stands behind it
            menu = display.getCurrent();
            menuOwner = this;
        }
        // a tab page's own screen (its commands go to the page) giving way to a screen outside the page hides the page
        if (listener instanceof ScreenBase && listener != this && !((ScreenBase) listener).keepsShown()) {
            ((ScreenBase) listener).onVisibilityChanged(0, false);
        }
    }

    /**
     * True while the current Displayable keeps this tab page shown: its tab host, its own screens (or a field's editor
     * opened over one) or the command menu.
     */
    boolean keepsShown() {
        Displayable d = display == null ? null : TextFieldItem.behindEditor(display.getCurrent());
        return d == homeScreen || d instanceof ScreenBase && ((ScreenBase) d).listener == this || MenuScreen.deviceMenu();
    }

    /** Called when this screen, or the tab page it is, is shown or hidden. */
    protected void onVisibilityChanged(int index, boolean visible) {
        if (visible) {
            installCommands();
        }
    }

    // ---- the dialog manager

    static ScreenBase current() {
        // Without a Display (before init), the last screen that was shown or painted stands for
        // the current one.
        if (display != null) {
            Displayable d = behindMenu(display.getCurrent());
            if (d instanceof ScreenBase) {
                return (ScreenBase) d;
            }
            return null;
        }
        return shown;
    }

    public static Alert showMessage(String text, int type, AttachTarget target) {
        Alert a = new Alert(text, type);
        a.setListener(target);
        showAlert(a);
        return a;
    }

    public static Alert showAccountPrompt(String text, int accountId, AttachTarget target) {
        Alert a = new Alert(text, 32, new Integer(accountId));
        a.setListener(target);
        a.needsAnswer = true;
        showAlert(a);
        return a;
    }

    public static void showMessage(String text) {
        showAlert(new Alert(text, 512));
    }

    public static void showAlert(Alert a) {
        // An alert with an option is answered with OK at once and never shown, unless the stored
        // setting read with key 0 is Integer 0. This requires an OK command.
        if (a.hasOption() && !new Integer(0).equals(SettingsStore.get((short) 0, 0, -1)) && a.okCommand != null) {
            a.select(a.okCommand);
            return;
        }
        synchronized (alerts) {
            // Removed first, so showing an alert again moves it to the top instead of listing it
            // twice.
            alerts.removeElement(a);
            alerts.addElement(a);
            a.open = true;
        }
        // Display.setCurrent takes effect later: a field's editor on its way back stands for its screen
        Displayable current = display == null ? null : TextFieldItem.behindClosedEditor(behindMenu(display.getCurrent()));
        if (current != null && current == leaving) {
            // the host on its way back to its screen stays up for this alert
            alertHost = leaving;
            leaving = null;
        } else if (display != null && !(current instanceof ScreenBase)) {
            alertHost = new BaseScreen(false) {
                // also shown again as the way back of a screen opened over it: once the display has it, it hosts the
                // alerts still up, else it goes back to the screen under it (a blank host takes no key)
                protected void showNotify() {
                    super.showNotify();
                    final ScreenBase host = this;
                    onEventThread(new Runnable() {
                        public void run() {
                            if (current() == host) {
                                alertHost = host;
                                update();
                            }
                        }
                    });
                }
            };
            alertHost.previous = current;
            display.setCurrent(alertHost);
        }
        update();
    }

    public static void dismissAlert(Alert a) {
        synchronized (alerts) {
            a.open = false;
            // An alert that is not listed, for example one already dismissed, causes no update.
            if (!alerts.removeElement(a)) {
                return;
            }
        }
        update();
    }

    public static void dismissDialog() {
        Alert a = getCurrentAlert();
        if (a != null) {
            dismissAlert(a);
        }
    }

    public static void dismissAll() {
        synchronized (alerts) {
            // Each alert is marked closed before the list is emptied, so code holding an Alert
            // sees that it ended.
            for (int i = 0; i < alerts.size(); i++) {
                ((Alert) alerts.elementAt(i)).open = false;
            }
            alerts.removeAllElements();
        }
        update();
    }

    public static void closeAlerts(int[] types) {
        synchronized (alerts) {
            // Walked backwards, so removing at i does not skip the next alert.
            for (int i = alerts.size() - 1; i >= 0; i--) {
                Alert a = (Alert) alerts.elementAt(i);
                for (int j = 0; j < types.length; j++) {
                    if (a.type == types[j]) {
                        a.open = false;
                        alerts.removeElementAt(i);
                        break;
                    }
                }
            }
        }
        update();
    }

    public static Alert getCurrentAlert() {
        synchronized (alerts) {
            // The last alert added is the top one, and it alone gets keys and commands.
            return alerts.isEmpty() ? null : (Alert) alerts.lastElement();
        }
    }

    public static boolean isBusy() {
        return getCurrentAlert() != null;
    }

    /** Puts the current screen's commands in line with the alert stack and repaints it. */
    static void update() {
        ScreenBase s = current();
        // Once the last alert closes, the alert host goes back to its previous screen. A host with
        // no previous screen stays. leaving marks the host until the display switches.
        if (s != null && s == alertHost && getCurrentAlert() == null && s.previous != null) {
            leaving = s;
            alertHost = null;
            final ScreenBase host = s;
            // Display.setCurrent takes effect later: go back only if nothing else was shown or asked for meanwhile.
            display.callSerially(new Runnable() {
                public void run() {
                    if (display.getCurrent() == host && leaving == host)
                        display.setCurrent(host.previous);
                }
            });
            return;
        }
        if (s != null) {
            s.installCommands();
            s.refresh();
        }
    }

    /** The program asks for a screen: an alert host's way back that the display has not taken yet gives way to it. */
    public static void screenRequested() {
        leaving = null;
    }

    public static void lockScreen() {
        // Only sets the flag and reinstalls the commands and repaints the current screen; what the
        // flag changes is left to the screens.
        pinRequired = true;
        refreshDisplay();
    }

    public static void refreshDisplay() {
        ScreenBase s = current();
        if (s != null) {
            s.installCommands();
            s.refresh();
        }
    }

    /** A view switch: the alerts close, and an alert host's way back (to a field's editor, say) gives way to the new view. */
    public static void resetScreens() {
        dismissAll();
        alertHost = null;
        leaving = null;
    }
}
