/*
 * Runs the app against a relay server started for the class with one account and checks three
 * paths end to end. Minimize on the mail tab raises a question alert when changes wait. The right
 * soft key shows open again after an empty folder is left. A login fills in service states, and
 * calendar reminders are then switched on and off through the account settings screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import relay.RelayServer;

/** The mail tab's commands and the relay's service advertisement at login. */
public class WiringTest {
    /**
     * Shared by all tests: started and connected once before them, stopped after.
     */
    private static RelayServer relay;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        // Each line configures one account on the relay; the login test below uses the same
        // address and password.
        relay = RelayFixture.start("account anna@example.se hemligt1 Anna\n");
        RelayFixture.connect(relay);
    }

    @AfterClass
    public static void down() throws Exception {
        RelayFixture.stop(relay);
        // Removes any alert still up so it cannot carry into later test classes.
        ScreenBase.dismissAll();
    }

    @Test
    public void minimizeOnMailTabAsksAboutPendingChangesFirst() throws Exception {
        Account a = RelayFixture.account(61, "mini@example.se", "x");
        MessageHost host = MessageHost.create();
        host.setOption(a.accountId, false);
        Emulator.settle(); // the list and its commands are built on the event thread
        assertTrue(host.hasCommand(Commands.minimize));
        AccountManager.getServiceManager().serviceHandler.setValue(new DateRequest((short) 0, 0, 0, Boolean.TRUE), false);
        // A do-nothing task fills SyncDataStore.inactivityTimer for this test only; the finally
        // block sets it back to null and dismisses the question.
        SyncDataStore.inactivityTimer = new TimerTask() {
            public void run() {
            }
        };
        try {
            host.commandAction(Commands.minimize, host);
            Alert question = ScreenBase.getCurrentAlert();
            assertEquals(32, question.type);
            assertTrue(question.text.startsWith("Du har v\u00e4ntande \u00e4ndringar"));
        } finally {
            SyncDataStore.inactivityTimer = null;
            ScreenBase.dismissAll();
        }
    }

    /** The command on the phone's right soft key. */
    private static Command rightSoftKey() {
        // Searches the device's soft buttons by name and returns null when none is called SOFT2.
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++) {
            SoftButton b = (SoftButton) buttons.elementAt(i);
            if ("SOFT2".equals(b.getName())) return b.getCommand();
        }
        return null;
    }

    @Test
    public void openStaysOnTheRightSoftKeyAfterAnEmptyFolder() throws Exception {
        Account a = RelayFixture.account(63, "keys@example.se", "x");
        MessageHost host = MessageHost.create();
        MenuScreen tabs = new MenuScreen();
        tabs.addEntry(a.accountId, host);
        host.setOption(a.accountId, false);
        Emulator.show(tabs);
        Emulator.settle();
        assertSame(Commands.open, rightSoftKey());
        // Done on the event thread, where the list and its commands are built.
        Emulator.onEventThread(() -> host.showFolder(4)); // Utkast, empty: nothing to open
        assertNotSame(Commands.open, rightSoftKey());
        Emulator.onEventThread(() -> host.commandAction(Commands.back, host));
        assertSame(Commands.open, rightSoftKey());
    }

    @Test
    public void loginAdvertisesServicesAndCalendarCanBeEnabled() throws Exception {
        Account a = new Account("anna@example.se");
        a.accountId = 62;
        a.email = a.username = "anna@example.se";
        a.password = "hemligt1";
        AccountManager.getAccountList().register(a);
        a.initServiceHandler();
        a.initialize();
        // Before login the service reads -1; after it 256 reads 1 and 257 reads 0.
        assertEquals(-1, a.getServiceState((short) 257));
        TaskScheduler.submitLogin(a);
        // Login completes off the test thread; the loop waits at most 400 × 25 ms, 10 s, for
        // service 257 to appear.
        for (int i = 0; i < 400 && !a.hasService((short) 257); i++) Thread.sleep(25);
        assertEquals(1, a.getServiceState((short) 256));
        assertEquals(0, a.getServiceState((short) 257));
        // reminders on while the calendar is off: the start-up switches them off
        a.serviceHandler.setValue(new DateRequest((short) 257, 0, -1, Boolean.TRUE), false);
        // Run directly on the test thread, so its effect on ReminderSettings can be checked on the
        // next line.
        new InitRemTask(MailApp.getInstance(), a).run();
        assertTrue(ReminderSettings.disabled);
        AccountSettingsScreen s = new AccountSettingsScreen(a);
        s.setOption(3, true);
        CheckBoxItem sync = (CheckBoxItem) s.getItem(1);
        sync.checked = true;
        s.onResult(s, sync, 8);
        s.commandAction(Commands.save, s);
        // Saving enables the calendar off the test thread, hence the same 10 s poll before
        // reminders are checked.
        for (int i = 0; i < 400 && !a.isCalendarEnabled(); i++) Thread.sleep(25);
        assertFalse(ReminderSettings.disabled);
        // unticking "Aktivera p\u00e5minnelser" switches them off at once and at the next start
        s = new AccountSettingsScreen(a);
        s.setOption(3, true);
        ((CheckBoxItem) s.getItem(3)).checked = false;
        s.commandAction(Commands.save, s);
        assertTrue(ReminderSettings.disabled);
        // Waits until the store no longer reports reminders enabled for the account, so the next
        // start-up reads the saved setting.
        for (int i = 0; i < 400 && PendingStore.isEnabled(a); i++) Thread.sleep(25);
        new InitRemTask(MailApp.getInstance(), a).run();
        assertTrue(ReminderSettings.disabled);
        MailApp.getInstance().showMainTabs(a, false);
        // With the calendar on, the main tabs hold a CalendarManager under 257.
        assertTrue(MailApp.getInstance().tabs.getHost(257) instanceof CalendarManager);
    }
}
