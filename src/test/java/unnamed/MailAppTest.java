/*
 * Tests the application's start paths, its SMS push trigger and its exit question inside the
 * emulator. Before each test, record store (16, 0) is deleted. After each test, the account
 * manager's cleanup and poll timer, the task scheduler, the toolkit's MIDlet and three FlagTable
 * entries are reset, because all of them are static and would carry into the next test. The tests
 * poll with sleeps because the app builds its screens and runs its tasks on other threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.seven.client.Z7Socrates;

/** The application's start, its push trigger and its exit question. */
public class MailAppTest {

    @BeforeClass
    public static void up() {
        Emulator.start();
    }

    @Before
    public void wipe() {
        // Data one test writes into this store is deleted before the next test, so each start sees
        // it empty.
        RecordStore.deleteStore(16, 0);
    }

    @After
    public void stopApp() {
        if (AccountManager.instance != null) {
            AccountManager.instance.cleanup();
            // The poll timer's thread would otherwise keep running against the state of the
            // following tests.
            AccountManager.instance.pollTimer.cancel();
        }
        if (TaskScheduler.getInstance() != null)
            TaskScheduler.getInstance().shutdown();
        // A test that starts its own Z7Socrates may leave the toolkit pointing at that MIDlet;
        // this points it back at the emulator's MIDlet.
        ScreenBase.init(Emulator.midlet(), null);
        // Entries 3, 10 and 15 are put back to false in case a test changed them.
        FlagTable.flags[3] = FlagTable.flags[10] = FlagTable.flags[15] = false;
    }

    private static Account storeAccount(String name) {
        Account account = new Account(name);
        new Settings().accounts.register(account);
        return account;
    }

    /**
     * Checks Z7Socrates.getCurrent every 50 ms, up to 200 times (10 s), and returns null on a
     * timeout so the caller's assertion reports it.
     */
    private static Displayable waitForScreen(Class type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = Z7Socrates.getCurrent();
            if (type.isInstance(d))
                return d;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstStartWithoutAccountOpensProvisioningWizard() throws Exception {
        Z7Socrates midlet = new Z7Socrates();
        // Starting through MIDletBridge runs startApp the way the emulator would for a loaded
        // MIDlet.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        ScreenBase eula = (ScreenBase) waitForScreen(BaseScreen.class);
        assertNotNull(eula);
        // With no stored account, the first screen shown is expected to be a BaseScreen offering
        // the accept command.
        assertTrue(eula.hasCommand(Commands.accept));
    }

    @Test
    public void startWithStoredAccountBuildsMainTabs() throws Exception {
        Account account = new Account("Arbete");
        // With this value stored under 257, the test expects a CalendarManager host under tab key
        // 257.
        account.serviceValues.put(257, new Byte((byte) 1));
        new Settings().accounts.register(account);
        Z7Socrates.midlet = new Z7Socrates();
        MailApp app = new MailApp(Z7Socrates.midlet);
        app.initStart();
        app.start();
        // Tabs are looked up by the account's id, by 261 and by 257 once the main screen is
        // current.
        assertNotNull(waitForScreen(MenuScreen.class));
        assertTrue(app.tabs.getHost(account.accountId) instanceof MessageHost);
        assertTrue(app.tabs.getHost(261) instanceof ContactSearchScreen);
        assertTrue(app.tabs.getHost(257) instanceof CalendarManager);
    }

    @Test
    public void smsPushSubmitsMailCheck() throws Exception {
        storeAccount("Push");
        AccountManager.settings = new Settings();
        TaskScheduler scheduler = new TaskScheduler(null);
        // The trigger listens on port 4321, the same port the sms URL below sends to.
        SmsTrigger trigger = new SmsTrigger(null, 4321);
        trigger.start();
        try {
            MessageConnection sms = (MessageConnection) Connector.open("sms://+46700000000:4321");
            TextMessage message = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText("sync");
            sms.send(message);
            sms.close();
            // Waits up to 100 × 50 ms = 5 s for the scheduler to queue a task after the message.
            for (int i = 0; i < 100 && scheduler.getTaskCount() == 0; i++)
                Thread.sleep(50);
            assertTrue(scheduler.getTaskCount() > 0);
        } finally {
            // Stopping the trigger in finally frees the port even when the assertion fails.
            trigger.stop();
        }
    }

    @Test
    public void exitWithPendingChangesAsksFirst() {
        Account account = storeAccount("Exit");
        account.serviceHandler = new SettingsStore(account, null);
        // With setting 0 set to true and an inactivity timer present, shutdown is expected to ask
        // a question instead of exiting.
        account.serviceHandler.setValue(new DateRequest((short) 0, 0, 0, Boolean.TRUE), false);
        MailApp app = new MailApp(new Z7Socrates());
        AccountManager.settings = new Settings();
        AccountManager.settings.accounts.findAccount(account.accountId).serviceHandler = account.serviceHandler;
        // Any non-null timer task works here; its body is never needed.
        SyncDataStore.inactivityTimer = new TimerTask() {
            public void run() {
            }
        };
        try {
            AccountManager.shutdown(false, true);
            Alert question = ScreenBase.getCurrentAlert();
            // The alert is expected to be of type 32, and its text to begin with the
            // pending-changes question.
            assertEquals(32, question.type);
            assertTrue(question.text.startsWith("Du har v\u00e4ntande \u00e4ndringar"));
            // The question is left unanswered, so the app must not be exiting yet.
            assertFalse(app.exiting);
        } finally {
            // The static timer and the open alert are cleared in finally so they do not leak into
            // later tests.
            SyncDataStore.inactivityTimer = null;
            ScreenBase.dismissAll();
        }
    }
}
