/*
 * Applies the settings screen's queued changes, commits them and returns to the previous screen.
 * Each entry goes to the settings store, or, for property -10001, toggles a service. Entries are
 * removed one by one, and the map is then set to null.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Enumeration;

final class SettingsApplyTask implements Runnable {

    private final AccountSettingsScreen settings;

    SettingsApplyTask(AccountSettingsScreen settings) {
        this.settings = settings;
    }

    public final void run() {
        SettingsStore service = settings.account.serviceHandler;
        boolean calflag = false;

        Enumeration sett = settings.pendingChanges.keys();
        while (sett.hasMoreElements()) {
            Z7Setting set = (Z7Setting) sett.nextElement();
            Object obj = settings.pendingChanges.get(set);

            int property = set.property;
            short content = set.content;
            int context = set.context;

            // A -10001 entry is not written to the store. When its value is non-null and
            // isCalendarFlag holds, the value must be a Boolean: it turns service 257 on or off
            // and sets calflag.
            if (property == -10001) {
                if (obj != null && AccountSettingsScreen.isCalendarFlag(settings, content, context)) {
                    if (((Boolean) obj).booleanValue()) {
                        settings.account.activateService((short) 257, false);
                        calflag = true;
                    } else {
                        settings.account.deactivateService((short) 257, false);
                        calflag = true;
                    }
                }
            } else {
                service.setValue(new DateRequest(content, context, property, obj),
                        !sett.hasMoreElements());
                if (AccountSettingsScreen.isCalendarFlag(settings, content, context)) {
                    if (property == -2) {
                        settings.account.refresh(false);
                    }
                }
            }
            settings.pendingChanges.remove(set);
        }

        if (!settings.pendingChanges.isEmpty()) {
            // This shouldn't happen... but if it does...
            Logger.debug("Pending settings not empty after processing! " + settings.pendingChanges.size() + " items left. Dropping them.");
        }
        settings.pendingChanges = null;

        // calflag tells commit whether a service was toggled. A previous SettingsDisplay is
        // re-initialized before it is shown.
        service.commit(calflag);
        if (settings.getPreviousScreen() instanceof SettingsDisplay) {
            ((SettingsDisplay) settings.getPreviousScreen()).initState();
        }
        Z7Socrates.show(settings.getPreviousScreen());
    }
}
