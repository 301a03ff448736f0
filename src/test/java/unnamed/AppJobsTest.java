/*
 * Runs MailApp's application and account jobs against a relay server started from a
 * one-line-per-entry script, and checks the screens and stored state that result. One MailApp is
 * built before the tests with its event queue, connection and ScreenBase set up, and all tests
 * share it. Before each test the relay fixture is pointed at the server again and every registered
 * account is removed. After each test alerts are dismissed and the PIN flag is cleared. Screen
 * switches land on other threads, so tests poll the current displayable with short sleeps instead
 * of reading it once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.seven.client.Z7Socrates;

import relay.RelayServer;

/** App and account jobs: lock, upgrade of old stores, wake-up start, update check, log, status, re-login, first run. */
public class AppJobsTest {
    /**
     * Shared by every test; the relay is stopped only after the whole class has run.
     */
    private static RelayServer relay;
    private static MailApp app;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        Z7Socrates.midlet = new Z7Socrates();
        // The script declares the account that tests logging in must use with its password, a
        // connector named in the first-run test and a setting for that account.
        relay = RelayFixture.start("account anna@example.se hemligt1 Anna 0701234567\nconnector 1 1 Webbmejl webmail\n"
                + "setting anna@example.se 0 0 0 true\n");
        UiFacade.setHandler(new ServiceEventHandler());
        app = new MailApp(Z7Socrates.midlet);
        // The event queue is set up before the connection, the order in which these calls run
        // here.
        app.initEventQueue();
        app.initConnection(new SocketClient(), new TransportFactory());
        ScreenBase.init(Z7Socrates.midlet, null);
    }

    @AfterClass
    public static void down() throws Exception {
        app.pollTimer.cancel(); // init's per-minute tick would close the app, and the test MIDlet with it, in a later class
        RelayFixture.stop(relay);
    }

    @Before
    public void clean() {
        RelayFixture.point(relay);
        // The loop ends only because remove shrinks the same set that getAccounts returned, so no
        // account from an earlier test survives.
        ObjectSet all = AccountManager.getAccountList().getAccounts();
        while (!all.isEmpty()) AccountManager.getAccountList().remove((Account) all.get(0));
    }

    @After
    public void dismiss() {
        ScreenBase.dismissAll();
        // pinRequired is static and the lock test sets it, so clearing it keeps later screens from
        // going to the PIN lock.
        ScreenBase.pinRequired = false;
    }

    /**
     * Builds an account with the same value as e-mail and username, gives it a SettingsStore, and
     * registers it before calling initialize.
     */
    private static Account account(String email, String password) {
        Account a = new Account(email);
        a.accountName = "Anna";
        a.email = a.username = email;
        a.password = password;
        a.serviceHandler = new SettingsStore(a, null);
        AccountManager.getAccountList().register(a);
        a.initialize();
        return a;
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s). It returns whatever is current even when
     * the wait runs out, so the caller's cast or assertion reports the failure.
     */
    private static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 400 && !type.isInstance(Z7Socrates.getCurrent()); i++) Thread.sleep(25);
        return Z7Socrates.getCurrent();
    }

    @Test
    public void inactivityLocksAndRightPinUnlocks() throws Exception {
        Account a = account("las@example.se", "x");
        a.serviceHandler.setValue(new DateRequest((short) 0, 0, 11, new Short((short) 1)), false);
        // The string stored under -2 is the PIN that unlocks the screen later in this test.
        a.serviceHandler.setValue(new DateRequest((short) 0, 0, -2, "3971"), false);
        Form home = new Form("Hem");
        // A screen switch an earlier test left queued may still land: show home until it is up.
        for (int i = 0; i < 100 && Z7Socrates.getCurrent() != home; i++, Thread.sleep(50)) Z7Socrates.show(home);
        // Puts the last activity 61 s in the past, so checkInactivity finds the session idle and
        // brings up the PinLockScreen.
        AccountManager.session().lastActivity = System.currentTimeMillis() - 61000;
        app.checkInactivity();
        PinLockScreen lock = (PinLockScreen) waitFor(PinLockScreen.class);
        // A wrong PIN must raise an error alert and leave the lock screen in place.
        lock.setString("1111");
        lock.commandAction(Commands.unlock, lock);
        assertEquals("Fel PIN-kod.", ScreenBase.getCurrentAlert().text);
        for (int i = 0; i < 400 && Emulator.shownAlert() == null; i++) Thread.sleep(25); // answered once its host shows it
        ScreenBase.dismissAll();
        Emulator.settle(); // the alert's host goes back to the lock screen before the right PIN is typed
        lock.setString("3971");
        lock.commandAction(Commands.unlock, lock);
        assertSame(home, waitFor(Form.class));
        assertFalse(ScreenBase.pinRequired);
    }

    private static void strings(DataOutputStream o, String... texts) throws Exception {
        for (int i = 0; i < texts.length; i++) StreamCodec.writeString(o, texts[i]);
    }

    @Test
    public void oldSettingsStoreIsMigrated() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Writes an old-format store by hand in two records, a first record and then an account
        // record. Each is built from StreamCodec strings and raw bytes in the layout checkUpgrade
        // reads.
        o.writeInt(24);
        o.writeBoolean(true);
        strings(o, "brand", "127.0.0.1", "prof");
        o.write(new byte[] { 0, 0, 18, 103, 1, 0, 0, 0, 5, 2, 0, 0, 0, 0, 0, 0 });
        o.write(new byte[10]);
        // The store is created under its old name; the last assertion checks that the upgrade
        // deletes it.
        javax.microedition.rms.RecordStore old = javax.microedition.rms.RecordStore.openRecordStore("Z7AccountsNSettings", true);
        old.addRecord(b.toByteArray(), 0, b.size());
        b.reset();
        o.writeInt(22);
        strings(o, "Gamla");
        o.write(new byte[] { 0, 0, 0, 7, 0, 3, 1, 0, 0 });
        strings(o, "gamla@example.se", "gamla", "hemligt", "");
        o.writeInt(30);
        strings(o, "Hej");
        o.write(new byte[26]);
        strings(o, "brand", "");
        o.write(new byte[22]);
        old.addRecord(b.toByteArray(), 0, b.size());
        old.closeRecordStore();

        MailApp upgrade = new MailApp(Z7Socrates.midlet);
        // AccountManager.instance is pointed at the shared app, so static lookups during the
        // upgrade reach it rather than the new MailApp.
        AccountManager.instance = app;
        upgrade.checkUpgrade();
        assertTrue(upgrade.isSettingsLoaded());
        Account migrated = new Settings().accountById(7);
        assertEquals("gamla@example.se", migrated.email);
        assertEquals("work", migrated.language);
        assertEquals("4711", AccountManager.getProperties().get(9));
        // Property 10002 holds a record id in store 8, whose DefaultSettings must carry the
        // migrated value.
        int id = ((Integer) AccountManager.getProperties().get(10002)).intValue();
        assertEquals(new Short((short) 2), ((DefaultSettings) RecordStore.read(8, 0, id)).getValue((short) 0, 0, 14));
        assertFalse(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("Z7AccountsNSettings"));
    }

    /**
     * Shows a new settings screen for the account and waits about 10 s for it to be current. It
     * then marks the entry and calls onResult as a pick of that row would.
     */
    private static AccountSettingsScreen open(Account a, int entry) throws InterruptedException {
        AccountSettingsScreen s = new AccountSettingsScreen(a);
        Z7Socrates.show(s);
        for (int i = 0; i < 400 && Z7Socrates.getCurrent() != s; i++) Thread.sleep(25);
        s.setMenuState(entry);
        s.onResult(s, s.getItemAt(entry), 0);
        return s;
    }

    @Test
    public void statusInfoAndAccountInfoPages() throws Exception {
        Account a = account("status@example.se", "x");
        // With status 4 the status page shows the failed-authentication line asserted below.
        a.accountStatus = 4;
        AccountSettingsScreen s = open(a, 2);
        assertEquals("Autentiseringen f\u00f6r Anna misslyckades", s.getItem(1).text);
        assertTrue(s.getItem(2).text.indexOf("E-post") >= 0);
        s = open(a, 3);
        assertEquals("status@example.se", s.getItem(2).text);
        ((TextFieldItem) s.getItem(1)).setText(" Jobb ");
        s.commandAction(Commands.save, s);
        assertEquals("Jobb", new Settings().accountById(a.accountId).accountName);
    }

    /** Bakåt on an account page, and ja on the question whether to drop the changes. */
    private static void leave(AccountSettingsScreen s) throws InterruptedException {
        s.commandAction(Commands.back, s);
        // The question is answered by calling handleDialogResult directly, so no host has to show
        // the alert first.
        s.handleDialogResult(Commands.yes, ScreenBase.getCurrentAlert());
        waitFor(AccountSettingsScreen.class);
        Emulator.settle();
    }

    @Test
    public void accountMenuShownOverItselfAfterTheSettingsTabsIsDrawnOnItsOwn() throws Exception {
        AccountSettingsScreen s = open(account("meny@example.se", "x"), 1);
        leave(s);
        // The header height after the first round is the reference; opening entry 3 over the same
        // screen and leaving again must not change it.
        int header = s.getHeaderHeight();
        s.setMenuState(3);
        s.onResult(s, s.getItemAt(3), 0);
        leave(s);
        assertEquals(header, s.getHeaderHeight());
    }

    @Test
    public void mailSettingsTabDropsTheAccountMenuRows() throws Exception {
        AccountSettingsScreen s = open(account("inst@example.se", "x"), 1);
        for (int i = 0; i < s.getItemCount(); i++) assertFalse("Ta bort konto".equals(s.getItemAt(i).text));
        assertTrue(s.getItem(1) instanceof TextFieldItem);
    }

    @Test
    public void showLogAndSendLogCarryTheKeptLog() throws Exception {
        AccountSettingsScreen s = open(account("logg@example.se", "x"), 2);
        // A marker line is logged after the screen opens, so the shown log and the composed mail
        // can both be searched for it.
        Logger.warn("logg-mark\u00f6r");
        s.commandAction(Commands.showLog, s);
        Form log = (Form) waitFor(Form.class);
        assertTrue(((StringItem) log.get(0)).getText().indexOf("logg-mark\u00f6r") >= 0);
        Emulator.command(Commands.back);
        assertSame(s, waitFor(AccountSettingsScreen.class));
        s.commandAction(Commands.sendLog, s);
        ComposeScreen mail = (ComposeScreen) waitFor(ComposeScreen.class);
        // Item 5 of the compose screen must carry the log title and item 6 the text with the
        // marker.
        assertEquals("Logg", mail.getItem(5).text);
        assertTrue(mail.getItem(6).text.indexOf("logg-mark\u00f6r") >= 0);
    }

    @Test
    public void reLoginWithPasswordAfterRefusedLogin() throws Exception {
        Account a = account("anna@example.se", "fel");
        // Logging in with the wrong password must drive the status to 4; the loop waits about 10 s
        // for it.
        TaskScheduler.submitLogin(a);
        for (int i = 0; i < 400 && a.accountStatus != 4; i++) Thread.sleep(25);
        assertEquals(4, a.accountStatus);
        ScreenBase.dismissAll();
        SettingsDisplay list = new SettingsDisplay();
        list.setMenuState(2);
        list.commandAction(Commands.edit, list);
        ConnectorSetupScreen setup = (ConnectorSetupScreen) waitFor(ConnectorSetupScreen.class);
        ((TextFieldItem) setup.getItem(15)).setText("fel igen");
        setup.commandAction(Commands.ok, setup);
        // Polls until the current alert has type 4096, passing over any alert of another type that
        // comes first.
        for (int i = 0; i < 400 && (ScreenBase.getCurrentAlert() == null || ScreenBase.getCurrentAlert().type != 4096); i++) Thread.sleep(25);
        Emulator.settle(); // the message is up and its progress closed, as the user sees it before OK
        ScreenBase.dismissDialog();
        assertNull(ScreenBase.getCurrentAlert());
        ((TextFieldItem) setup.getItem(15)).setText("hemligt1");
        setup.commandAction(Commands.ok, setup);
        // the login's tabs, which the app shows once the status is set, are up before the next test
        for (int i = 0; i < 400 && (a.accountStatus != 3 || !(Z7Socrates.getCurrent() instanceof MenuScreen)); i++) Thread.sleep(25);
        assertEquals(3, a.accountStatus);
        // The right password is kept on the account after the successful login.
        assertEquals("hemligt1", a.password);
    }

    @Test
    public void backOnTheAccountListGoesBackToTheScreenThatOpenedIt() throws Exception {
        account("lista@example.se", "x");
        Form tabs = new Form("Flikar");
        SettingsDisplay list = new SettingsDisplay();
        // previous is set by hand, so back on the list must return to tabs.
        list.previous = tabs;
        Emulator.show(list);
        list.commandAction(Commands.back, list);
        assertSame(tabs, waitFor(Form.class));
    }

    @Test
    public void exitWithPendingChangesAsksWhenTheRelaySetsTheAccountsSetting() throws Exception {
        RelayFixture.login(account("anna@example.se", "hemligt1"));
        // A do-nothing TimerTask is set for the exit request; the finally block always resets it
        // to null so later tests do not see it.
        SyncDataStore.inactivityTimer = new java.util.TimerTask() {
            public void run() {
            }
        };
        try {
            app.requestExit(false);
            assertTrue(ScreenBase.getCurrentAlert().text.startsWith("Du har v\u00e4ntande \u00e4ndringar"));
        } finally {
            SyncDataStore.inactivityTimer = null;
        }
    }

    @Test
    public void firstRunIdentityCheckConnectsAndOffersConnectors() throws Exception {
        // Property 5 is given the same value the relay script lists for its account before the
        // wizard starts.
        AccountManager.getProperties().put(5, "0701234567");
        ProvisioningWizard wizard = new ProvisioningWizard();
        wizard.setStage(2);
        InputForm form = (InputForm) waitFor(InputForm.class);
        ((TextField) form.get(2)).setString(String.valueOf(relay.getPort()));
        wizard.commandAction(Commands.next, form);
        // Each next moves the wizard on, from stage 2 to 5 and then to 7; ok then opens the
        // connector picker and sets stage 99.
        assertEquals(5, wizard.stage);
        wizard.commandAction(Commands.next, form);
        assertEquals(7, wizard.stage);
        wizard.commandAction(Commands.ok, Z7Socrates.getCurrent());
        SettingsDisplay picker = (SettingsDisplay) waitFor(SettingsDisplay.class);
        assertEquals(99, wizard.stage);
        boolean listed = false;
        for (int i = 0; i < picker.getItemCount(); i++) listed |= "Webbmejl".equals(picker.getItemAt(i).text);
        assertTrue(listed);
    }

    @Test
    public void startByPassedWakeUpAlarmCountsAsTriggeredStart() throws Exception {
        account("alarm@example.se", "x");
        // Stores under key 1 a time one second in the past, so start-up finds an alarm that has
        // already passed.
        app.setStoreValue(1, new Long(System.currentTimeMillis() - 1000));
        try {
            app.initContentHandler();
            app.init();
            assertTrue(AccountManager.triggeredStart);
            // The passed alarm must count as a triggered start, and its stored value must be
            // removed.
            assertNull(app.getStoreValue(1));
        } finally {
            // triggeredStart is static, so it is reset whether or not the assertions pass.
            AccountManager.triggeredStart = false;
        }
    }

    @Test
    public void updateCheckAsksRelayAndTellsTheAnswer() throws Exception {
        // A new change listener is set and made the wizard host before the search command runs.
        ListenerRegistry.setChangeListener(new SyncListenerImpl());
        UiFacade.setWizardHost(ListenerRegistry.getChangeListener());
        SettingsDisplay list = new SettingsDisplay();
        list.commandAction(Commands.searchUpdates, list);
        Alert answer = ScreenBase.getCurrentAlert();
        // Reads the current alert again each round for up to about 10 s while there is none or it
        // has type 256, so the answer is the first alert of another type.
        for (int i = 0; i < 400 && (answer == null || answer.type == 256); i++, answer = ScreenBase.getCurrentAlert())
            Thread.sleep(25);
        assertEquals("Det finns ingen ny version.", answer.text);
    }
}
