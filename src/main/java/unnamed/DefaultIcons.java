package unnamed;

import javax.microedition.lcdui.Image;

/** The blank image used for every icon the program does not carry, and the account status overlay icons. */
public final class DefaultIcons {

    /**
     * A mutable 16x16 image, white when created, shared by every caller that uses it.
     */
    public static final Image PLACEHOLDER = Image.createImage(16, 16);

    private DefaultIcons() {
    }

    /**
     * Status overlay icon of an account row. Account status 3 is active: pushing while the connection (1 up,
     * 2 down, 0 not active) is up, receiving while it syncs (syncState 1). Other statuses: 4 password, 5, 6 expired
     * and 7 show the error icon, the rest (starting, logging in) the paused one.
     */
    public static int iconFor(byte accountStatus, byte connectionState, int syncState) {
        String name;
        if (accountStatus == 3) {
            if (connectionState == 1) {
                name = syncState == 1 ? "receiving" : "push";
            } else {
                // Connection state 0, or any other value but 1 and 2, shows paused.
                name = connectionState == 2 ? "notPushing" : "paused";
            }
        } else {
            // Statuses 4 to 7 show the error icon; everything else except 3, negatives included,
            // shows paused.
            name = accountStatus >= 4 && accountStatus <= 7 ? "error" : "paused";
        }
        return ResourceStrings.iconId(name);
    }
}
