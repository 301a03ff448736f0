package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The splash shown first at start: the logo, or the program name. Once drawn it wakes the owner waiting on it. */
public class SplashScreen extends ScreenBase {

    private final Object owner;
    private boolean drawn;

    public SplashScreen(Object owner) {
        this.owner = owner;
    }

    /**
     * No header, so the splash fills the whole screen.
     */
    public int getHeaderHeight() {
        return 0;
    }

    protected void paintView(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        Image logo = Titles.getLogo();
        if (logo != null) {
            g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0x003c78);
            g.setFont(titleFont);
            g.drawString("E-post Direkt", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
        // Only the first paint wakes the owner, and a thread that starts waiting after it is not
        // woken.
        if (!drawn) {
            drawn = true;
            // notifyAll needs the owner's monitor, which the waiting thread must also use.
            synchronized (owner) {
                owner.notifyAll();
            }
        }
    }
}
