package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Images and small text helpers for screens. Provider logos load from "/icon_<name>.png", numbered icons (ids from
 * ResourceStrings.iconId, variant marks above bit 16) from 16x16 cells of "/icons.png"; what the program does not
 * carry comes back as DefaultIcons.PLACEHOLDER.
 */
public final class IconLoader {

    /**
     * Keyed by resource path. Failed loads are cached as the placeholder, so a missing file is
     * tried only once.
     */
    private static final Hashtable cache = new Hashtable();
    private static Image sheet;
    private static boolean sheetLoaded;

    private IconLoader() {
    }

    private static Image resource(String path) {
        Object o = cache.get(path);
        if (o == null) {
            try {
                o = Image.createImage(path);
            } catch (IOException e) {
                o = DefaultIcons.PLACEHOLDER;
            }
            cache.put(path, o);
        }
        return (Image) o;
    }

    /** The logo of a provider/connector by icon name (e.g. "gmail"), or the placeholder. */
    public static Image loadIcon(String name) {
        if (name == null) {
            return DefaultIcons.PLACEHOLDER;
        }
        // Prefix and suffix are added only when absent: "gmail" and "icon_gmail.png" both load
        // "/icon_gmail.png".
        if (!name.startsWith("icon_")) {
            name = "icon_" + name;
        }
        if (!name.endsWith(".png")) {
            name = name + ".png";
        }
        return resource("/" + name);
    }

    public static Image defaultIcon() {
        return loadIcon("generic_isp");
    }

    /** The program's own icon, null when it carries none. */
    public static Image getIcon() {
        Image i = loadIcon("brand");
        // Compared by identity with the shared placeholder instance.
        return i == DefaultIcons.PLACEHOLDER ? null : i;
    }

    public static Image getImage(int iconId) {
        if (!sheetLoaded) {
            // Set before loading, so a missing sheet is not looked for again.
            sheetLoaded = true;
            Image s = resource("/icons.png");
            sheet = s == DefaultIcons.PLACEHOLDER ? null : s;
        }
        // The low 16 bits pick the cell; variant bits above are ignored here. 0x10003 gives cell 3
        // at x = 48.
        int cell = iconId & 0xffff;
        // The whole 16-pixel cell must lie within the sheet's width.
        if (sheet == null || (cell + 1) * 16 > sheet.getWidth()) {
            return DefaultIcons.PLACEHOLDER;
        }
        // Each call cuts a new 16x16 image from the sheet.
        return Image.createImage(sheet, cell * 16, 0, 16, 16, 0);
    }

    /** The text cut to the width with "..." at the end when it does not fit. */
    public static String fitText(String text, int width, Font font) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        int dots = font.stringWidth("...");
        int n = text.length();
        // Drops characters until the rest plus "..." fits. If not even one character fits, only
        // "..." remains.
        while (n > 0 && font.substringWidth(text, 0, n) + dots > width) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    /** Left margin in pixels for a nesting level. */
    public static int getIndent(int level) {
        // 2 pixels per level: level 3 gives 6.
        return level * 2;
    }

    /** Asks the phone to call the number. */
    public static void launch(String number) {
        try {
            // A failure to start the call is shown to the user, not thrown.
            ScreenBase.midlet.platformRequest("tel:" + number);
        } catch (ConnectionNotFoundException e) {
            ScreenBase.showMessage("Det g\u00e5r inte att ringa " + number, 4096, null);
        }
    }
}
