package unnamed;

import javax.microedition.lcdui.Displayable;

/** A handler of requests from other applications, given the first say when the main screen is shown. */
public abstract class DisplayHandler {

    /** Set once the main screen is up; later requests are handled as they arrive. */
    protected boolean started;

    public abstract void init();

    /** Handles a pending request over the given screen; false when there is none. */
    public abstract boolean handleLaunch(Displayable screen);

    public abstract boolean isActive();

    public abstract void start();
}
