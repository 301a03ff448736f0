/*
 * Drives the setup screen through its commands the way a user would, then checks the fields it
 * fills in and the login tasks it queues. A test finds the queued task through the id on the
 * current alert. It calls dismissAll so that no alert stays open for the next step or test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seven.client.Z7Socrates;

/** The add-account wizard for a manual IMAP connector; the scheduler only queues, so the login task stays visible. */
public class ConnectorSetupScreenTest {
    @BeforeClass
    public static void up() {
        // The screens need the midlet, the screen base and settings; the scheduler is built once
        // here and serves all tests.
        Emulator.start();
        Z7Socrates.midlet = new Z7Socrates();
        ScreenBase.init(Z7Socrates.midlet, null);
        AccountManager.settings = new Settings();
        new TaskScheduler(new ConnectionManager(new TransportFactory()));
    }

    @Test
    public void webmailGetStartedAsksForTheAddressToSendInstructionsTo() {
        ConnectorSettings c = new ConnectorSettings();
        c.put(10, new Short((short) 1));
        c.put(11, "Webbmejl");
        ConnectorSetupScreen cs = new ConnectorSetupScreen(c, false);
        // Next from the first page of this connector leads to a page whose item 2 asks for the
        // address.
        cs.commandAction(Commands.next, cs);
        assertEquals("E-postadress", cs.getItem(2).label);
    }

    @Test
    public void manualImapWizardHandsFilledConnectorToLogin() {
        ConnectorSettings c = new ConnectorSettings();
        c.put(10, new Short((short) 2));
        c.put(50, new Integer(3));
        c.put(11, "IMAP");
        c.put(49, "imap");
        ConnectorSetupScreen cs = new ConnectorSetupScreen(c, false);
        ((TextFieldItem) cs.getItem(1052676)).setText("eva@example.se");
        ((TextFieldItem) cs.getItem(1052679)).setText("hemligt");
        ((TextFieldItem) cs.getItem(1052685)).setText("eva");
        cs.commandAction(Commands.logIn, cs);
        // The task queued by the first logIn is kept so that the end of the test can check what it
        // carries.
        Task login = TaskScheduler.getTaskById(ScreenBase.getCurrentAlert().getTaskId());
        ScreenBase.dismissAll();
        cs.handleAlert(4, false);
        assertEquals("imap.example.se", cs.getItem(1052677).text);
        assertEquals("143", cs.getItem(1052686).text);
        ((TextFieldItem) cs.getItem(1052677)).setText("mail.example.se");
        cs.commandAction(Commands.next, cs);
        assertEquals("smtp.example.se", cs.getItem(1052678).text);
        // Going back keeps the host typed before next instead of deriving it again.
        cs.commandAction(Commands.back, cs);
        assertEquals("mail.example.se", cs.getItem(1052677).text);
        cs.commandAction(Commands.next, cs);
        cs.commandAction(Commands.next, cs);
        assertNotNull(cs.getItem(-1));
        // The second logIn reuses the first task. Its param 1 is the connector object itself, now
        // holding both the typed and the derived values.
        cs.commandAction(Commands.logIn, cs);
        assertEquals(256, ScreenBase.getCurrentAlert().type);
        assertSame(c, login.getParam(1));
        assertEquals("eva@example.se", c.getString(1052676, null));
        assertEquals("mail.example.se", c.getString(1052677, null));
        assertEquals(143, c.getInt(1052686, -1));
        assertEquals("smtp.example.se", c.getString(1052678, null));
        assertEquals(25, c.getInt(1052687, -1));
        ScreenBase.dismissAll();
    }

    @Test
    public void reLoginThatAcceptsTheCertificateWarningLogsTheAccountInAgain() {
        Account a = new Account("Anna");
        a.email = "anna@example.se";
        ConnectorSetupScreen cs = new ConnectorSetupScreen(null, a);
        ((TextFieldItem) cs.getItem(15)).setText("hemligt1");
        cs.commandAction(Commands.ok, cs);
        // that login ends refused for the server's certificate
        TaskScheduler.setTaskStatus(TaskScheduler.getTaskById(ScreenBase.getCurrentAlert().getTaskId()), 4);
        ScreenBase.dismissAll();
        // After the refused login, the certificate code brings up a warning. Accepting it queues a
        // new login whose param 1 is the same account, with the typed password saved on it.
        cs.handleAlert(LoginTask.BAD_CERTIFICATE, false);
        Alert warning = ScreenBase.getCurrentAlert();
        cs.handleDialogResult(warning.okCommand, warning);
        Task login = TaskScheduler.getTaskById(ScreenBase.getCurrentAlert().getTaskId());
        assertSame(a, login.getParam(1));
        assertEquals("hemligt1", a.password);
        ScreenBase.dismissAll();
    }
}
