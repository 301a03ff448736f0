/*
 * MIDlet entry point: the first startApp publishes this instance in the static midlet field, then
 * creates, initialises and starts the MailApp. The static show, getCurrent and minimize helpers
 * reach the Display through that field. A later startApp on resume only shows a screen again.
 */
package com.seven.client;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountManager;
import unnamed.MailApp;
import unnamed.ScreenBase;

public class Z7Socrates extends MIDlet {

    public static Z7Socrates midlet;

    private MailApp app;

    protected void startApp() {
        if (app == null) {
            midlet = this;
            app = new MailApp(this);
            app.initStart();
            app.start();
        } else {
            // On resume, the screen the display reports, looked past any menu by behindMenu, is
            // shown again, or the tabs when there is none.
            Displayable current = getCurrent();
            show(current != null ? current : app.tabs);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (app != null) {
            // Passed as confirmed with wake-up registration, so no exit question is asked.
            AccountManager.shutdown(true, true);
        }
    }

    public static void show(Displayable d) {
        ScreenBase.screenRequested();
        Display.getDisplay(midlet).setCurrent(d);
    }

    public static Displayable getCurrent() {
        return ScreenBase.behindMenu(Display.getDisplay(midlet).getCurrent());
    }

    public static void minimize() {
        Display.getDisplay(midlet).setCurrent(null);
    }

    public static Date getCurrentDate() {
        return new Date();
    }
}
