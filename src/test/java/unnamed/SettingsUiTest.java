/*
 * Drives the global settings pages, the provisioning wizard, the connector setup and the account
 * list through their own screens and commands, against a RelayServer that serves one account. The
 * Display, UI handler and connection are set up once for the class and pointed at the relay;
 * RelayFixture.stop ends them after the class. Many tests first clear the registered accounts,
 * because the settings screen reads and writes every listed account. Results are read back from
 * each account's store 0 with general. Work that ends on other threads is awaited by polling in 25
 * ms steps, up to 200 or 400 tries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.seven.client.Z7Socrates;

import relay.RelayServer;

/** Global settings pages and the account list, against the relay stand-in. */
public class SettingsUiTest {
    /**
     * Shared by every test: started in up, closed in down.
     */
    private static RelayServer relay;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        // one Display, as on the device: the screens an earlier class left (the contact search's tabs) are on it
        if (Z7Socrates.midlet == null) Z7Socrates.midlet = new Z7Socrates();
        // Initialised with the existing midlet, so this class's screens go onto the same Display
        // as earlier classes.
        ScreenBase.init(Z7Socrates.midlet, null);
        // The relay's only account; the connector test logs in as it and expects the name Anna,
        // and the phone test enters the number given here.
        relay = RelayFixture.start("account anna@example.se hemligt1 Anna 0709876543\n");
        UiFacade.setHandler(new ServiceEventHandler());
        new MailApp(null).initConnection(new SocketClient(), new TransportFactory());
        // Writes the relay's host and port into properties 8 and 9, the pair the wizard's server
        // step also writes.
        RelayFixture.point(relay);
    }

    @AfterClass
    public static void down() throws Exception {
        // Shuts down the scheduler, drops the connection and closes the relay, in that order.
        RelayFixture.stop(relay);
    }

    /** A listed account; its PIN must have at least 4 characters. */
    private static Account account(String name) {
        // Unlike RelayFixture.account, this registers the account without initializing it and
        // gives it no id.
        Account a = new Account(name);
        a.email = name;
        a.serviceHandler = new SettingsStore(a, null);
        a.serviceHandler.setValue(new DateRequest((short) 0, 0, 13, new Short((short) 4)), false);
        AccountManager.getAccountList().register(a);
        return a;
    }

    private static Object general(Account a, int property) {
        // Every setting these tests check lives in store 0, item 0.
        return a.serviceHandler.getValue((short) 0, 0, property);
    }

    private static void clearAccounts() {
        Emulator.settle(); // a screen an earlier step showed reads the accounts when it is shown
        // Removes the first account until the set is empty.
        ObjectSet all = AccountManager.getAccountList().getAccounts();
        while (!all.isEmpty()) AccountManager.getAccountList().remove((Account) all.get(0));
    }

    /**
     * Ticks item 12, types the PIN into item 13, saves and dismisses whatever the save showed. It
     * then reports whether the first listed account holds TRUE under 9 and the PIN under -2, so a
     * PIN the screen refuses yields false.
     */
    private static boolean savePin(SettingsScreen s, String pin) {
        ((CheckBoxItem) s.getItem(12)).checked = true;
        ((TextFieldItem) s.getItem(13)).setText(pin);
        s.commandAction(Commands.save, s);
        ScreenBase.dismissAll();
        Account a = (Account) AccountManager.getAccountList().getAccounts().get(0);
        return BoolValues.TRUE.equals(general(a, 9)) && pin.equals(general(a, -2));
    }

    @Test
    public void pinRulesOnAccessControlPage() {
        clearAccounts();
        account("pin@example.se");
        SettingsScreen s = new SettingsScreen(null);
        s.setOption(4, true);
        // The empty PIN and "123" are shorter than the minimum of 4; "7777" and "3456" are four
        // digits long and are still refused, while "3971" is taken.
        assertFalse(savePin(s, ""));
        assertFalse(savePin(s, "123"));
        assertFalse(savePin(s, "7777"));
        assertFalse(savePin(s, "3456"));
        // After the refusals the screen is still on page 4, the one setOption opened.
        assertEquals(4, s.mode);
        assertTrue(savePin(s, "3971"));
    }

    @Test
    public void saveWritesChangedQuietTimeToEveryAccount() {
        clearAccounts();
        Account[] accounts = { account("a@example.se"), account("b@example.se") };
        SettingsScreen s = new SettingsScreen(null);
        // Page 1 holds the quiet-time fields; the checkbox at 17 is ticked before the save.
        s.setOption(1, true);
        ((CheckBoxItem) s.getItem(17)).checked = true;
        s.commandAction(Commands.save, s);
        for (int i = 0; i < accounts.length; i++) {
            // The same save reaches both registered accounts, so each must hold TRUE under 22 and
            // the start taken from field 20.
            assertEquals(BoolValues.TRUE, general(accounts[i], 22));
            Date start = (Date) general(accounts[i], 6);
            assertEquals(((TextFieldItem) s.getItem(20)).getDate().getTime(), start.getTime());
            // The end is stored one minute after the start: a start of 1320 minutes from toMinutes
            // gives an end of 1321.
            assertEquals(Validator.toMinutes(start) + 1, Validator.toMinutes((Date) general(accounts[i], 5)));
        }
    }

    /** Nights from the hour before now to the hour after, local time, stored as offsets into the day. */
    private static void quietAroundNow(Account a) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Milliseconds since local midnight: at 14:30 this is 870 × 60000 = 52,200,000.
        long day = (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)) * 60000L;
        a.serviceHandler.setValue(new DateRequest((short) 0, 0, 21, BoolValues.TRUE), false);
        // Adding 23 hours modulo one day is one hour back: at 14:30 the start is 13:30. At 00:20
        // it is 23:20, so the span crosses midnight.
        a.serviceHandler.setValue(new DateRequest((short) 0, 0, 4, new Date((day + 23 * 3600000L) % 86400000L)), false);
        // One hour ahead, modulo a day: 15:30 at 14:30, or 01:20 at 00:20.
        a.serviceHandler.setValue(new DateRequest((short) 0, 0, 3, new Date((day + 3600000L) % 86400000L)), false);
    }

    @Test
    public void quietTimeKeepsItsHoursAwayFromGmt() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The zone is switched for this test only; the finally block puts the previous default
        // back.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            clearAccounts();
            Account a = account("zon@example.se");
            a.serviceHandler.setValue(new DateRequest((short) 0, 0, 21, BoolValues.TRUE), false);
            SettingsScreen s = new SettingsScreen(null);
            s.setOption(1, true);
            // With quiet time on and no hours stored, the page shows 19:00 to 07:00 in the New
            // York zone.
            assertEquals("19:00", ((TextFieldItem) s.getItem(20)).text);
            assertEquals("07:00", ((TextFieldItem) s.getItem(21)).text);
            ((TextFieldItem) s.getItem(21)).setDate(new Date(6 * 3600000L));
            // Field 21 has just been set to the Date 6 × 3600000 ms.
            s.commandAction(Commands.save, s);
            // Both hours are stored as offsets into the day: 19:00 is 19 × 3600000 and 06:00 is 6
            // × 3600000, with no shift for the zone's distance from GMT.
            assertEquals(19 * 3600000L, ((Date) general(a, 4)).getTime());
            assertEquals(6 * 3600000L, ((Date) general(a, 3)).getTime());
            quietAroundNow(a);
            // With the span now covering the present, QuietState gives reason 4.
            assertEquals(4, QuietState.getQuietReason());
        } finally {
            java.util.TimeZone.setDefault(zone);
            clearAccounts();
        }
    }

    @Test
    public void quietNightKeepsTheClientOffTheRelay() throws Exception {
        clearAccounts();
        Account a = account("tyst@example.se");
        quietAroundNow(a);
        // While the account's quiet span covers now, connect returns false and the network state
        // records reason 4, the same number QuietState gave above.
        assertFalse(new TransportFactory().connect(false));
        assertEquals(4, AccountManager.getNetworkState().getReason());
        // what the user asks for goes through: Lägg till konto reaches the connector picker
        addAccountOffline();
        // The add-account step opened the connection even in quiet time, and no alert was left up.
        assertTrue(AccountManager.getConnectionAdapter().isConnected() && ScreenBase.getCurrentAlert() == null);
        // the minute tick leaves it while the step uses it, then drops it on purpose: no lost connection to tell of
        PollTask tick = new PollTask(MailApp.getInstance());
        // The first tick leaves the open connection alone; the second closes it without raising
        // any alert.
        tick.run();
        assertTrue(AccountManager.getConnectionAdapter().isConnected());
        tick.run();
        assertFalse(AccountManager.getConnectionAdapter().isConnected());
        assertNull(ScreenBase.getCurrentAlert());
        // Removes the account so that its quiet span is no longer among the listed accounts.
        clearAccounts();
    }

    @Test
    public void oldReaderLeavesTheNewConnectionOpen() throws Exception {
        clearAccounts(); // no account's status to paint while the connection is held below
        TransportFactory f = AccountManager.getConnectionAdapter();
        // The account list was just cleared, so this connection belongs to no account.
        assertTrue(f.connect(true));
        synchronized (f) { // the old connection's reader can end only once the new socket is open
            f.disconnect();
            assertTrue(f.connect(true));
        }
        // Once the lock is released the old reader can end; the pause gives it time to do so
        // before the check that the new connection is still open.
        Thread.sleep(300);
        assertTrue(f.isConnected());
        // Removes whatever screens the reconnect showed.
        ScreenBase.dismissAll();
    }

    @Test
    public void changedPhoneNumberIsAskedAboutAndStored() throws Exception {
        clearAccounts();
        account("tel@example.se");
        // The phone number stored before the edit, against which the screen compares the new one.
        AccountManager.getSettings().put(5, "0701234567");
        SettingsScreen s = new SettingsScreen(null);
        Emulator.show(s);
        ((TextFieldItem) s.getItem(0)).setText("0709876543");
        // The listener call makes the screen ask about the changed number; answering ok makes it
        // store the number on another thread, hence the wait of up to 5 s.
        s.getItem(0).notifyListener(-1);
        s.handleDialogResult(Commands.ok, ScreenBase.getCurrentAlert());
        for (int i = 0; i < 200 && !"0709876543".equals(AccountManager.getSettings().get(5)); i++) Thread.sleep(25);
        assertEquals("0709876543", AccountManager.getSettings().get(5));
        // Saves the page, leaving it closed for the next test.
        s.commandAction(Commands.save, s);
    }

    @Test
    public void notAskAgainIsKeptInTheSettingUntilTheReset() {
        clearAccounts();
        Account a = account("fraga@example.se");
        SettingsScreen s = new SettingsScreen(null);
        // Going back from an unsaved page asks a question. RIGHT then ok picks the choice that is
        // stored as Integer 1 under -1.
        s.commandAction(Commands.back, s);
        Alert question = ScreenBase.getCurrentAlert();
        question.keyPressed(Canvas.RIGHT);
        s.handleDialogResult(question.okCommand, question);
        // Read through a new SettingsStore, so the answer has to be in the account's stored
        // settings, not only in the screen.
        assertEquals(new Integer(1), new SettingsStore(a, null).getValue((short) 0, 0, -1));
        s = new SettingsScreen(null);
        ((CheckBoxItem) s.getItem(8)).checked = true;
        // Ticking item 8 and saving acts as the reset: afterwards, going back asks the question
        // again.
        s.commandAction(Commands.save, s);
        s = new SettingsScreen(null);
        s.commandAction(Commands.back, s);
        question = ScreenBase.getCurrentAlert();
        assertNotNull(question);
        s.handleDialogResult(question.okCommand, question);
    }

    @Test
    public void helpOfTheAccountListHasAText() {
        // The test treats a text starting with ??? as a missing string.
        assertFalse(ResourceStrings.getText("help").startsWith("???"));
    }

    /** The wizard's entry form once it holds the step whose last field has this label. */
    private static InputForm form(ProvisioningWizard wizard, String label) throws Exception {
        // The wizard's private form field is read reflectively. It is polled for up to 5 s until
        // the form's item 2 carries the expected label, and an AssertionError is thrown if it
        // never does.
        java.lang.reflect.Field f = ProvisioningWizard.class.getDeclaredField("form");
        f.setAccessible(true);
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            InputForm form = (InputForm) f.get(wizard);
            if (form != null && label.equals(form.get(2).getLabel())) return form;
        }
        throw new AssertionError("no step " + label);
    }

    @Test
    public void wizardServerStepStoresHostAndPortTheConnectionReads() throws Exception {
        // The port is saved here and restored at the end, so later tests still reach the relay.
        Object port = AccountManager.getProperties().get(9);
        ProvisioningWizard wizard = new ProvisioningWizard();
        wizard.setStage(2);
        InputForm form = form(wizard, "Port");
        ((TextField) form.get(1)).setString("127.0.0.1");
        ((TextField) form.get(2)).setString("4711");
        // Items 1 and 2 now hold host and port; next must write them into properties 8 and 9.
        wizard.commandAction(Commands.next, form);
        assertEquals("127.0.0.1", AccountManager.getProperties().get(8));
        assertEquals("4711", AccountManager.getProperties().get(9));
        AccountManager.getProperties().put(9, port);
    }

    @Test
    public void wizardPhoneStepOffersExitAsItsHandlerEndsTheProgram() throws Exception {
        ProvisioningWizard wizard = new ProvisioningWizard();
        wizard.setStage(4);
        InputForm form = form(wizard, "Telefonnummer");
        // getCommands is not public on Displayable, so it is called reflectively to see which
        // commands the phone step offers.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        java.util.Vector offered = (java.util.Vector) commands.invoke(form);
        assertTrue(offered.contains(Commands.exit));
        assertFalse(offered.contains(Commands.back));
    }

    @Test
    public void connectorLoginListsTheAccountAndAnnouncesIt() throws Exception {
        clearAccounts();
        ConnectorSettings c = new ConnectorSettings();
        // Key 10 is Short 1 and key 11 is the label the setup screen is given.
        c.put(10, new Short((short) 1));
        c.put(11, "Webbmejl");
        ConnectorSetupScreen cs = new ConnectorSetupScreen(c, false);
        ((ChoiceItem2) cs.getItem(0)).setSelectedIndex(1);
        // Two nexts move on to the page whose items 20, 15 and 38 take address, password and the
        // third value.
        cs.commandAction(Commands.next, cs);
        cs.commandAction(Commands.next, cs);
        ((TextFieldItem) cs.getItem(20)).setText("anna@example.se");
        ((TextFieldItem) cs.getItem(15)).setText("hemligt1");
        ((TextFieldItem) cs.getItem(38)).setText("1");
        cs.commandAction(Commands.logIn, cs);
        // Waits up to 10 s for the congratulation form, then checks that the listed account took
        // its address and the relay's name for it.
        for (int i = 0; i < 400 && !announced(); i++) Thread.sleep(25);
        Account added = AccountManager.getAccountList().getFirst();
        assertEquals("anna@example.se", added.email);
        assertEquals("Anna", added.accountName);
        // the account's own login ends, and the announcement stays until the user chooses
        for (int i = 0; i < 400 && added.accountStatus != 3; i++) Thread.sleep(25);
        Emulator.settle();
        assertTrue(announced());
    }

    /** Waits while a progress (type 256) is up. */
    private static void progressEnds() throws InterruptedException {
        // An alert of type 256 is a progress; the loop waits at most 400 × 25 ms.
        for (int i = 0; i < 400 && ScreenBase.getCurrentAlert() != null && ScreenBase.getCurrentAlert().type == 256; i++) Thread.sleep(25);
    }

    /** Lägg till konto with the client off the relay, until its progress ends. */
    private static void addAccountOffline() throws InterruptedException {
        // The connection is dropped first, so the add-account command has to connect anew.
        AccountManager.getConnectionAdapter().disconnect();
        ScreenBase.dismissAll();
        // Runs on the event thread, as the device delivers commands, with no displayable passed.
        Emulator.onEventThread(() -> MailApp.getInstance().commandAction(Commands.addAccount, null));
        progressEnds();
    }

    /** Expects the message of a failed step, once its progress has ended. */
    private static void failureShown() throws InterruptedException {
        progressEnds();
        // Type 4096 is the alert a failed step leaves once its progress is gone.
        assertEquals(4096, ScreenBase.getCurrentAlert().type);
        ScreenBase.dismissAll();
    }

    @Test
    public void failedSetupStepsCloseTheirProgressWithAMessage() throws Exception {
        // Lägg till konto with the relay out of reach
        Object port = AccountManager.getProperties().get(9);
        // Port 1, where the relay does not listen, makes the add-account step fail; the relay's
        // port is put back right after.
        AccountManager.getProperties().put(9, "1");
        addAccountOffline();
        failureShown();
        AccountManager.getProperties().put(9, port);
        // an address the relay refuses the information mail for
        ConnectorSettings c = new ConnectorSettings();
        c.put(10, new Short((short) 1));
        ConnectorSetupScreen cs = new ConnectorSetupScreen(c, false);
        // the steps' commands come on the event thread, as the device gives them
        Emulator.onEventThread(() -> cs.commandAction(Commands.next, cs));
        ((TextFieldItem) cs.getItem(2)).setText("okand@example.se");
        // The address typed into item 2 is not in the relay's data, so this step must end in the
        // failure message.
        Emulator.onEventThread(() -> cs.commandAction(Commands.next, cs));
        failureShown();
    }

    private static boolean announced() {
        // An announcement is a FormBase on screen whose first item's text starts with
        // "Gratulerar!".
        Displayable d = Z7Socrates.getCurrent();
        return d instanceof FormBase && ((FormBase) d).getItemCount() > 0 && ((FormBase) d).getItemAt(0).text != null
                && ((FormBase) d).getItemAt(0).text.startsWith("Gratulerar!");
    }

    @Test
    public void deletingAccountRemovesItFromList() throws Exception {
        clearAccounts();
        // Both accounts are initialized, unlike the ones the account helper returns.
        account("kvar@example.se").initialize();
        Account gone = account("anna@example.se");
        gone.initialize();
        // The main tabs are built on the event thread before the list, so the test can check
        // afterwards which tabs are left.
        Emulator.onEventThread(() -> MailApp.getInstance().showMainTabs(null, false));
        SettingsDisplay list = new SettingsDisplay();
        Emulator.show(list);
        // Menu state 3 puts the second account under the cursor; once it is deleted, item 3 is the
        // add-account entry.
        list.setMenuState(3);
        list.commandAction(Commands.deleteAccount, list);
        Alert confirm = ScreenBase.getCurrentAlert();
        assertSame(gone, confirm.getPayload());
        // After ok, the test waits up to 10 s for a newly shown SettingsDisplay to replace this
        // one.
        list.handleDialogResult(confirm.okCommand, confirm);
        // the deletion ends with the account list shown again
        for (int i = 0; i < 400 && (Z7Socrates.getCurrent() == list || !(Z7Socrates.getCurrent() instanceof SettingsDisplay)); i++) Thread.sleep(25);
        assertFalse(AccountManager.getAccountList().getAccounts().contains(gone));
        // initState rebuilds the list's items from the accounts that remain.
        list.initState();
        assertEquals("kvar@example.se", list.getItem(2).text);
        assertEquals("L\u00e4gg till konto", list.getItem(3).text);
        // the tabs behind the list are those of the accounts left
        assertNull(MailApp.getInstance().tabs.getHost(gone.accountId));
        ScreenBase.dismissAll();
    }

    @Test
    public void wizardServerStepWithAnEmptyPortAsksOnNextAndKeepsThePortOnBack() throws Exception {
        Object before = AccountManager.getProperties().get(9);
        ProvisioningWizard wizard = new ProvisioningWizard();
        // Read after the wizard has been built and compared after back, so it shows that back
        // leaves the port unchanged.
        Object port = AccountManager.getProperties().get(9);
        wizard.setStage(2);
        InputForm form = form(wizard, "Port");
        ((TextField) form.get(2)).setString("");
        wizard.commandAction(Commands.next, form);
        // With the port empty, next still moves the stage to 3 and shows the invalid-port alert.
        assertEquals(3, wizard.stage);
        assertEquals("Ange ett giltigt portnummer.", ScreenBase.getCurrentAlert().text);
        ScreenBase.dismissAll();
        wizard.commandAction(Commands.back, form);
        assertEquals(port, AccountManager.getProperties().get(9));
        // Restores the value read before the wizard existed.
        AccountManager.getProperties().put(9, before);
        ScreenBase.dismissAll();
    }
}
