/*
 * Checks how ScreenBase opens, answers and closes Alert dialogs over a screen shown in the
 * emulator. Each test shows a host screen, opens alerts through ScreenBase and answers them with
 * emulated commands, keys or direct calls. It then checks what the AttachTarget callback received
 * and what ScreenBase reports as the current alert. Alerts and the emulator display are static and
 * shared by all tests, so tests dismiss what they leave open or reset what they changed.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class AlertTest {

    /**
     * Starts the emulator once for the class, so every test shares one display and the static
     * alert state in ScreenBase.
     */
    @BeforeClass
    public static void up() {
        Emulator.start();
    }

    @Test
    public void questionCallsItsTargetWithTheChosenCommand() {
        BaseScreen screen = new BaseScreen(false);
        Emulator.show(screen);
        // A one-element array lets the anonymous target record the command it got, since a local
        // variable cannot be assigned from the inner class.
        final Command[] chosen = new Command[1];
        Alert question = ScreenBase.showMessage("Vill du skicka dem nu?", 32, new AttachTarget() {
            public void handleDialogResult(Command command, Alert alert) {
                chosen[0] = command;
                // The target dismisses the alert itself, and the isOpen and getCurrentAlert checks
                // below depend on that.
                alert.dismiss();
            }
        });
        Emulator.command(Commands.no);
        assertSame(Commands.no, chosen[0]);
        assertFalse(question.isOpen());

        // The dismissed question is shown again, and FIRE on the host must answer it with yes this
        // time.
        ScreenBase.showAlert(question);
        Emulator.key(screen, screen.getKeyCode(Canvas.FIRE));
        assertSame(Commands.yes, chosen[0]);
        assertNull(ScreenBase.getCurrentAlert());
    }

    @Test
    public void closingAlertsByTypeLeavesTheOthers() {
        Emulator.show(new BaseScreen(false));
        Alert error = new Alert("Fel", 4096);
        Alert wait = new Alert("V\u00e4nta...", 256, 7);
        Alert busy = new Alert("Tar bort kontot", 128);
        ScreenBase.showAlert(error);
        ScreenBase.showAlert(wait);
        ScreenBase.showAlert(busy);

        // Only alerts whose type is listed close, here the second and third, so the 4096 one stays
        // open and becomes current again.
        ScreenBase.closeAlerts(new int[] { 256, 128 });

        assertTrue(error.isOpen());
        assertFalse(wait.isOpen());
        assertFalse(busy.isOpen());
        assertSame(error, ScreenBase.getCurrentAlert());
        ScreenBase.dismissAll();
        assertEquals(0, ScreenBase.isBusy() ? 1 : 0);
    }

    @Test
    public void aConfirmationTickedNotToAskAgainIsAnsweredWithoutShowing() {
        BaseScreen screen = new BaseScreen(false);
        Emulator.show(screen);
        // A counter in an array so the callback can increase it; it counts ok answers across both
        // showMessage calls.
        final int[] answers = { 0 };
        AttachTarget target = new AttachTarget() {
            public void handleDialogResult(Command command, Alert alert) {
                if (command == alert.okCommand) {
                    answers[0]++;
                    // When the box on the question is ticked, confirm records the answer, so the
                    // same question is later answered without being shown.
                    if (alert.isConfirmed()) {
                        alert.confirm();
                    }
                }
                alert.dismiss();
            }
        };
        ScreenBase.showMessage("Alla \u00e4ndringar ignoreras. Vill du forts\u00e4tta?", 8, target);
        // RIGHT on the host ticks the box before yes is chosen; without the tick the second
        // showMessage would show the question again.
        Emulator.key(screen, screen.getKeyCode(Canvas.RIGHT));
        Emulator.command(Commands.yes);
        assertEquals(1, answers[0]);

        // Same text and type as the first call, so the stored answer makes showMessage call the
        // target at once: the count goes from 1 to 2 and no alert opens.
        Alert again = ScreenBase.showMessage("Alla \u00e4ndringar ignoreras. Vill du forts\u00e4tta?", 8, target);
        assertEquals(2, answers[0]);
        assertFalse(again.isOpen());
        assertNull(ScreenBase.getCurrentAlert());
        // Puts a DefaultSettings value back to false at the end, so this test's answer does not
        // stay in the shared settings.
        DefaultSettings.getInstance().setValue(new DateRequest((short) 0, 0, -1, new Integer(0)), false);
    }

    @Test
    public void alertOverAnLcduiScreenHasItsSoftKeysOnItsHost() throws Exception {
        // A plain TextBox is current, so the alert needs another host to carry its soft keys; the
        // checks below expect a BaseScreen there.
        Emulator.show(new TextBox("Ny katalog", "", 10, 0));
        final Alert[] rename = new Alert[1];
        final Alert question = ScreenBase.showMessage("Filen finns redan. Vill du ers\u00e4tta den?", 32, new AttachTarget() {
            public void handleDialogResult(Command command, Alert alert) {
                alert.dismiss();
                // Opening a follow-up question from inside the first one's callback checks that
                // the host carries the new alert's commands.
                rename[0] = ScreenBase.showMessage("Vill du spara den med ett nytt namn?", 32, null);
            }
        });
        Emulator.settle();
        Displayable host = Emulator.display().getCurrent();
        // getCommands is not public on Displayable, so it is called through reflection to read the
        // commands the host carries.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(host instanceof BaseScreen);
        assertTrue(((Vector) commands.invoke(host)).contains(question.cancelCommand));
        // answered on the event thread, as a soft key is
        Emulator.display().callSerially(new Runnable() {
            public void run() {
                question.select(question.cancelCommand);
            }
        });
        Emulator.settle();
        // After the answer the same host stays current and now carries the follow-up's ok command.
        assertSame(host, Emulator.display().getCurrent());
        assertTrue(((Vector) commands.invoke(host)).contains(rename[0].okCommand));
        ScreenBase.dismissAll();
    }
}
