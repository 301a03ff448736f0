package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator 2.0.4's runtime without a window for tests: the default device, record stores in memory,
 * classes from the system class loader (so tests and the MIDlet share static state) and an empty MIDlet that only
 * gives lcdui its Display. Use Emulator.start() in a @BeforeClass method.
 */
public final class Emulator {

    /** The MIDlet the emulator runs; it only keeps the Display. */
    public static final class TestMidlet extends MIDlet {
        protected void startApp() {
            // The midlet is set before notifying, so the wait loop in start() sees it when it
            // wakes.
            midlet = this;
            // start() is static synchronized on Emulator.class, and its wait releases that monitor
            // so this block can enter.
            synchronized (Emulator.class) {
                Emulator.class.notifyAll();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    static MIDlet midlet;

    private Emulator() {
    }

    /**
     * Starts the emulator once. Every call also gives the toolkit this emulator's Display again (a test that made
     * its own MIDlet may have replaced it), closes alerts that earlier tests left open and deletes the record
     * stores they left, so each test class starts on an empty device.
     */
    public static synchronized void start() {
        // the default quiet time (nights) would keep the tests that run at night off the relay
        DefaultSettings.getInstance().setValue(new DateRequest((short) 0, 0, 21, BoolValues.FALSE), false);
        if (midlet != null) {
            ScreenBase.init(midlet, null);
            ScreenBase.dismissAll();
            // Store names have the form "z7.<n>.<m>". "z7.12.7" becomes deleteStore(12, 7).
            String[] names = javax.microedition.rms.RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                int dot = names[i].lastIndexOf('.');
                // dot > 3 requires at least one character between "z7." and the last dot. A
                // non-numeric part makes parseInt throw.
                if (names[i].startsWith("z7.") && dot > 3) {
                    RecordStore.deleteStore(Integer.parseInt(names[i].substring(3, dot)),
                            Integer.parseInt(names[i].substring(dot + 1)));
                }
            }
            // The emulator is already running, so the boot below must not run twice.
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            // No URL is ever opened.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List args = new ArrayList();
        // "--rms memory" keeps record stores in memory. The system class loader lets the tests and
        // the MIDlet share statics.
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add(TestMidlet.class.getName());
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(args, device, J2SEDevice.class);
        common.initMIDlet(true);
        // The wait is capped at 10 s. Each wait(100) also rechecks in case the notify came before
        // the wait.
        long end = System.currentTimeMillis() + 10000;
        while (midlet == null && System.currentTimeMillis() < end) {
            try {
                Emulator.class.wait(100);
            } catch (InterruptedException e) {
                // An interrupt stops the wait, and the null check below then reports the failure.
                break;
            }
        }
        if (midlet == null) {
            throw new IllegalStateException("MicroEmulator did not start the test MIDlet");
        }
        ScreenBase.init(midlet, null);
    }

    public static MIDlet midlet() {
        if (midlet == null) {
            start();
        }
        return midlet;
    }

    /** The Display the toolkit draws on (ScreenBase.display; a test that started the app may have set another). */
    public static Display display() {
        return Display.getDisplay(target());
    }

    private static MIDlet target() {
        midlet();
        // The toolkit's own MIDlet wins over the emulator's when a test started one.
        return ScreenBase.midlet != null ? ScreenBase.midlet : midlet;
    }

    /** Makes d current and waits until the emulator has shown it. */
    public static void show(Displayable d) {
        display().setCurrent(d);
        settle();
    }

    /**
     * Waits until the event threads have handled what was posted so far and what that posted in turn: the toolkit's
     * display and that of the MIDlet MicroEmulator counts as current (tests may make more MIDlets).
     */
    public static void settle() {
        // The second round handles work that the first round's events posted.
        for (int round = 0; round < 2; round++) {
            drain(display());
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current != target()) {
                drain(Display.getDisplay(current));
            }
        }
    }

    private static void drain(Display d) {
        // The array serves as a flag the anonymous Runnable can set.
        final boolean[] done = { false };
        d.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The 5 s cap keeps a stuck event thread from hanging the test. On timeout it returns
            // without failing.
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The alert on top once the display shows a screen that draws it, as the user sees it before answering; else null. */
    static Alert shownAlert() {
        // The result is null unless the displayable under any menu is a ScreenBase.
        return ScreenBase.behindMenu(display().getCurrent()) instanceof ScreenBase ? ScreenBase.getCurrentAlert() : null;
    }

    /** Shows the canvas, then presses and releases a key on it through the device. */
    public static void key(Canvas canvas, int keyCode) {
        show(canvas);
        DisplayAccess access = MIDletBridge.getMIDletAccess(target()).getDisplayAccess();
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        settle();
    }

    /** Paints the current displayable into an off-screen image and returns it. */
    public static Image paint(Displayable d) {
        show(d);
        DisplayAccess access = MIDletBridge.getMIDletAccess(target()).getDisplayAccess();
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        access.paint(image.getGraphics());
        return image;
    }

    /** The device's command action (a soft key) on the current displayable. */
    public static void command(final Command c) {
        final DisplayAccess access = MIDletBridge.getMIDletAccess(target()).getDisplayAccess();
        onEventThread(new Runnable() {
            public void run() {
                access.commandAction(c, access.getCurrent());
            }
        });
    }

    /** Runs the action on the event thread, as the device runs a soft key, and waits for it; rethrows its failure. */
    static void onEventThread(final Runnable action) {
        // The array carries the action's failure out of the event thread.
        final Throwable[] thrown = new Throwable[1];
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        settle();
        if (thrown[0] != null) {
            // AssertionError takes the Throwable as its cause, so checked exceptions surface too.
            throw new AssertionError(thrown[0]);
        }
    }

    /**
     * A command picked from MicroEmulator's command menu, as the emulator runs it: the menu list is still the current
     * displayable while the command runs on the screen it was opened on.
     */
    public static void menuCommand(final Command c) {
        final DisplayAccess access = MIDletBridge.getMIDletAccess(target()).getDisplayAccess();
        // The screen is captured before the menu list replaces it as current.
        final Displayable screen = access.getCurrent();
        show(new javax.microedition.lcdui.List("Menu", javax.microedition.lcdui.List.IMPLICIT));
        // The list stays shown while the access is pointed back at the screen, so the command runs
        // against the screen.
        access.setCurrent(screen);
        onEventThread(new Runnable() {
            public void run() {
                access.commandAction(c, screen);
            }
        });
    }
}
