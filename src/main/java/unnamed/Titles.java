package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** The program logo for title bars and the splash. */
public final class Titles {

    private static Image logo;
    private static boolean loaded;

    private Titles() {
    }

    /** The logo image "/logo.png", or null when the program carries none. */
    public static Image getLogo() {
        if (!loaded) {
            // Set before loading, so a missing image is tried only once and later calls return
            // null at once.
            loaded = true;
            try {
                logo = Image.createImage("/logo.png");
            } catch (IOException e) {
                logo = null;
            }
        }
        return logo;
    }
}
