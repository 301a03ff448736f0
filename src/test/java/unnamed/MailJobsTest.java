/*
 * Tests mail jobs end to end: the viewer, forwarding, Bcc, attachments, file sharing, the camera
 * and the contact search. The setup is a RelayServer started through RelayFixture with three
 * accounts, one inbox mail with a file, and one directory contact, plus a temp directory
 * registered as the emulator's file-system root with a mem folder. One logged-in account's mail
 * store and MessageHost are shared by every test. Tests act through the app's commands, often on
 * the event thread through Emulator, then poll the store, the relay or the current screen with
 * short sleeps, because sync, fetch and send run on other threads. Some tests call others to reuse
 * their steps, and some leave screens current for later tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import relay.RelayServer;

import com.seven.client.Z7Socrates;

/** Viewer, forward, Bcc, attachment, sharing, camera and contact jobs against the relay stand-in and a temp dir. */
public class MailJobsTest {
    /**
     * The logged-in account's address; the relay's mails are addressed to it.
     */
    private static final String ME = "anna@example.se";
    private static RelayServer relay;
    private static Account anna;
    private static MailDataStore store;
    private static MessageHost host;
    private static File mem;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        // The start text gives three accounts, the inbox mail Lista with the file lista.txt, and
        // the directory contact that the later search for Ivar finds.
        relay = RelayFixture.start("account " + ME + " hemligt1 Anna\naccount cecilia@example.se h3 C\naccount dan@example.se h4 D\n"
                + "mail " + ME + " bo@example.se | Lista | Se filen\nattach " + ME + " lista.txt | mj\u00f6lk och br\u00f6d\n"
                + "contact Ivar Isaksson | ivar@example.se | 0705556677\n");
        File root = Files.createTempDirectory("fs").toFile();
        (mem = new File(root, "mem")).mkdir();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", root.getPath());
        new FileSystem().registerImplementation(fs);
        // Flag 15 stays set for the whole class and is cleared in down.
        FlagTable.flags[15] = true;
        AccountManager.settings = new Settings();
        MailApp app = RelayFixture.connect(relay);
        anna = RelayFixture.account(43, ME, "hemligt1");
        RelayFixture.login(anna);
        store = anna.getDataStores().getMailStore();
        // A fresh MenuScreen holding the account's MessageHost under its id gives host.deliver and
        // the attachImage command a tab to work from.
        app.tabs = new MenuScreen();
        app.tabs.addEntry(anna.accountId, host = MessageHost.create());
        host.setOption(anna.accountId, false);
        // Starts the folder sync for service 256 so that the inbox fills. mail() waits for that
        // sync instead of assuming it is done.
        anna.getServiceItem(256).requestFolderSync();
    }

    @AfterClass
    public static void down() throws Exception {
        FlagTable.flags[15] = false;
        RelayFixture.stop(relay);
    }

    /** Waits until a mail with this subject is in the inbox and returns its header. */
    private static MailRecord mail(String subject) throws InterruptedException {
        // Reloads the folders each round, up to 400 × 25 ms = 10 s, and scans folder 1. A null
        // folder is skipped and read again on the next round.
        for (int t = 0; t < 400; t++, Thread.sleep(25)) {
            Folder f = (Folder) store.loadFolders(true).get(1);
            for (int i = 0; f != null && i < f.getMessageCount(); i++) {
                MailRecord r = store.getHeaderById(f.getHeaderIdAt(i));
                if (r != null && subject.equals(r.subject)) return r;
            }
        }
        // Reaching this line means no mail with that subject showed up within 10 s.
        throw new AssertionError("no mail " + subject);
    }

    private static MessageViewer view(String subject) throws InterruptedException {
        MessageViewer v = new MessageViewer();
        // openMessage must return true, or the viewer handed back would have no message.
        assertTrue(v.openMessage(mail(subject), anna));
        return v;
    }

    /** Runs the action and waits until the app shows a new screen of this type. */
    private static Displayable shown(Class<?> type, Runnable action) throws InterruptedException {
        // Remembering the screen before the action keeps an already current screen of the same
        // type from counting as the result.
        Displayable before = Z7Socrates.getCurrent();
        action.run();
        // Each round settles the event queue before looking, for up to 200 × 25 ms = 5 s.
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            Emulator.settle();
            Displayable d = Z7Socrates.getCurrent();
            if (type.isInstance(d) && d != before) return d;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int delivered(String email, int before) throws InterruptedException {
        // Polls for up to 10 s until the relay's count for the address changes from before, then
        // returns the last count. Callers assert before + 1, which catches both a missing delivery
        // and a second one.
        for (int i = 0; i < 400 && relay.countMail(email, 1) == before; i++) Thread.sleep(25);
        return relay.countMail(email, 1);
    }

    private static Object field(Object o, String name) throws Exception {
        return field(o, name, o.getClass());
    }

    /**
     * getDeclaredField looks only in the given class, so the two-argument form reads private
     * fields of the object's own class.
     */
    private static Object field(Object o, String name, Class<?> c) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void photo(String name) throws Exception {
        Files.write(new File(mem, name).toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
    }

    @Test
    public void viewerStepsToNeighbourAndBackThenDeletes() throws Exception {
        // Two more mails give the viewer neighbours. Waiting for all three makes sure the folder
        // holds them before stepping.
        relay.addMail(ME, "bo@example.se", "Bo", "Radera", "x");
        relay.addMail(ME, "bo@example.se", "Bo", "Granne", "y");
        mail("Lista");
        mail("Granne");
        final MailRecord h = mail("Radera");
        ScreenBase.init(Z7Socrates.midlet, null);
        // deliver runs on the event thread, as a device action would, and shown waits until a new
        // viewer is current.
        final MessageViewer v = (MessageViewer) shown(MessageViewer.class,
                () -> Emulator.onEventThread(() -> host.deliver(h)));
        assertEquals(h.headerId, v.messageRef.headerId);
        Folder f = (Folder) store.folders.get(1);
        int pos = f.indexOf(h.headerId);
        // If h is not first in the folder the viewer steps back, otherwise forward; home is the
        // opposite step. For example, with h at position 2, previous opens position 1 and next
        // returns to 2.
        Command away = pos > 0 ? Commands.previous : Commands.nextItem;
        final Command home = pos > 0 ? Commands.nextItem : Commands.previous;
        Emulator.show(v);
        final MessageViewer n = (MessageViewer) shown(MessageViewer.class, () -> Emulator.menuCommand(away));
        assertEquals(f.getHeaderIdAt(pos > 0 ? pos - 1 : pos + 1), n.messageRef.headerId);
        // After a pause and a settle, the neighbour's viewer must still be current and not
        // replaced by a screen that arrived late.
        Thread.sleep(200);
        Emulator.settle();
        assertEquals(n, Emulator.display().getCurrent());
        MessageViewer back = (MessageViewer) shown(MessageViewer.class, () -> n.commandAction(home, n));
        assertEquals(h.headerId, back.messageRef.headerId);
        back.commandAction(Commands.delete, back);
        Alert question = ScreenBase.getCurrentAlert();
        // Answering the delete question with its OK command carries out the delete.
        back.handleDialogResult(question.okCommand, question);
        // a folder record read while the sync thread writes it is skipped: read again
        Folder inbox = null;
        // Polls for up to 200 × 25 ms = 5 s until the folder record can be read.
        for (int t = 0; t < 200 && (inbox = (Folder) store.loadFolders(true).get(1)) == null; t++) Thread.sleep(25);
        assertEquals(-1, inbox.indexOf(h.headerId));
    }

    @Test
    public void namelessSenderShowsItsAddressInTheFromRow() throws Exception {
        final StringBuffer drawn = new StringBuffer();
        MessageViewer v = view("Lista");
        v.currentLine = 1;
        // This Graphics records each drawn string and ignores the other drawing. It keeps its font
        // so that text measured during the paint still has a font.
        v.paintContent(new Graphics() {
            private Font font = Font.getDefaultFont();
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append('\n');
            }
            public void setFont(Font f) {
                font = f;
            }
            public Font getFont() {
                return font;
            }
            public void setColor(int rgb) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawLine(int x1, int y1, int x2, int y2) {
            }
        });
        // The sender of the Lista mail has no name, so the row is expected to show only the
        // address in angle brackets.
        assertTrue(drawn.toString(), drawn.indexOf("FR\u00c5N: <bo@example.se>") >= 0);
    }

    @Test
    public void yesToTheNewMailQuestionOpensThatMail() throws Exception {
        mail("Lista");
        final ComposeScreen c = new ComposeScreen(null, store);
        Emulator.show(c);
        // Focusing item 1's field editor makes its TextBox current; the question later appears
        // over it.
        TextBox editor = (TextBox) shown(TextBox.class, () -> Emulator.onEventThread(() -> ((TextFieldItem) c.getItem(1)).edit()));
        // Flag 10 is set only for this test and cleared in finally. While it is set, the new mail
        // Fika is expected to bring up a question.
        FlagTable.flags[10] = true;
        try {
            relay.addMail(ME, "bo@example.se", "Bo", "Fika", "kl 3");
            Alert q = null;
            // Polls for up to 10 s until the shown alert's text names the new mail's subject.
            for (int i = 0; i < 400 && ((q = Emulator.shownAlert()) == null || q.text.indexOf("Fika") < 0); i++) {
                Thread.sleep(25);
            }
            final Alert question = q;
            // as on the phone, the viewer's thread takes its way back (Öppnar... closes) before the display takes the tabs
            MessageViewer v = (MessageViewer) shown(MessageViewer.class, () -> Emulator.onEventThread(() -> {
                question.select(question.okCommand);
                // On the event thread, OK is chosen and the thread then yields for up to 5 s until
                // no alert remains. Only after that does shown look for the viewer.
                for (long end = System.currentTimeMillis() + 5000; ScreenBase.getCurrentAlert() != null
                        && System.currentTimeMillis() < end;) Thread.yield();
            }));
            assertEquals("Fika", v.messageRef.subject);
            // Stäng goes back to the field's editor the question came over, and its OK to the compose
            assertEquals(editor, shown(TextBox.class, () -> Emulator.command(Commands.close)));
            assertEquals(c, shown(ComposeScreen.class, () -> Emulator.command(Commands.ok)));
            Emulator.show(v); // the later tests' screens take the viewer, not this compose, as their way back
        } finally {
            FlagTable.flags[10] = false;
        }
    }

    @Test
    public void restOfLongBodyIsFetchedIntoTheViewerAndStore() throws Exception {
        StringBuffer body = new StringBuffer();
        // Lines of the form "rad N" are appended until the body holds at least 9000 characters,
        // enough that the first fetch is expected to leave it partial.
        for (int i = 0; body.length() < 9000; i++) body.append("rad ").append(i).append('\n');
        relay.addMail(ME, "bo@example.se", "Bo", "Rapport", body.toString());
        MessageViewer v = view("Rapport");
        assertTrue(v.messageRef.bodyPartial);
        // Up to five rounds: each asks for the remaining chunks from 0 and waits up to 10 s for
        // the body to grow. The loop stops once bodyPartial clears.
        for (int round = 0; round < 5 && v.messageRef.bodyPartial; round++) {
            int had = v.mailMessage.getBody().length();
            v.loadRemainingChunks(0);
            for (int i = 0; i < 400 && v.mailMessage.getBody().length() == had; i++) Thread.sleep(25);
        }
        // The body is read back from the store rather than the viewer, so this checks that the
        // fetched chunks were saved.
        assertEquals(body.toString(), store.fetchMail(v.messageRef.messageId, 1).getBody());
    }

    @Test
    public void mailFromBlockedSenderIsRefused() throws Exception {
        final SettingsScreen s = new SettingsScreen(null);
        // Telling settings item 6's listener 8 is expected to open a FormBase list of blocked
        // senders.
        final FormBase list = (FormBase) shown(FormBase.class, () -> s.getItem(6).notifyListener(8));
        TextBox box = (TextBox) shown(TextBox.class, () -> list.listener.commandAction(Commands.newItem, list));
        box.setString("spam@example.se");
        // OK on the TextBox adds the typed address to the list.
        list.listener.commandAction(Commands.ok, box);
        relay.addMail(ME, "spam@example.se", "S", "Reklam", "k\u00f6p");
        // This mail is sent after the blocked one, and waiting for it shows that sync has run past
        // it before the folder is checked.
        relay.addMail(ME, "dora@example.se", "Dora", "Efter reklam", "z");
        mail("Efter reklam");
        Folder f = (Folder) store.loadFolders(true).get(1);
        for (int i = 0; i < f.getMessageCount(); i++) {
            assertTrue(!"Reklam".equals(store.getHeaderById(f.getHeaderIdAt(i)).subject));
        }
        // An empty set written to setting 12 of service 256, then saved, keeps the blocked address
        // out of later tests.
        anna.serviceHandler.setValue(new DateRequest((short) 256, 0, 12, new ObjectSet()), true);
        s.commandAction(Commands.save, s);
    }

    @Test
    public void senderIsAddedToPhoneContactsOnce() throws Exception {
        relay.addMail(ME, "dora@example.se", "Dora Dahl", "Hej", "z");
        MessageViewer v = view("Hej");
        v.commandAction(Commands.addToContacts, v);
        assertEquals("Kontakten har sparats i din telefonbok!", ScreenBase.getCurrentAlert().text);
        ScreenBase.dismissAll();
        // Adding the same sender a second time must find the existing contact and report it
        // instead of saving it again.
        v.commandAction(Commands.addToContacts, v);
        assertEquals("Kontakten finns redan i telefonen", ScreenBase.getCurrentAlert().text);
        ScreenBase.dismissAll();
    }

    /** Opens Lista's attachment in a viewer, asks to fetch it and chooses the folder mem/; gives the viewer. */
    private static MessageViewer fetchListaIntoMem() throws Exception {
        final MessageViewer v = view("Lista");
        v.currentLine = 4;
        final FormBase list = (FormBase) shown(FormBase.class, () -> v.handleGameKey(v.getKeyCode(Canvas.FIRE)));
        final AttachmentListener dirs = (AttachmentListener) shown(AttachmentListener.class,
                () -> v.commandAction(Commands.fetch, list));
        for (int i = 0; i < dirs.size(); i++) if (dirs.getString(i).equals("mem/")) dirs.setSelectedIndex(i, true);
        // The chooser's confirm command is a private field, so it is read by reflection.
        final Command choose = (Command) field(dirs, "choose");
        Emulator.onEventThread(() -> dirs.commandAction(List.SELECT_COMMAND, dirs));
        // SELECT and then the chooser's own command both run on the event thread, as the device
        // would run them.
        Emulator.onEventThread(() -> dirs.commandAction(choose, dirs));
        return v;
    }

    @Test
    public void attachmentIsFetchedIntoChosenFolder() throws Exception {
        // Removing an earlier copy makes the size check below see only the new download.
        new File(mem, "lista.txt").delete();
        fetchListaIntoMem();
        File saved = new File(mem, "lista.txt");
        // The expected text is 16 bytes in UTF-8: 14 characters, two of which take two bytes each.
        // The loop waits up to 10 s for that many bytes.
        for (int i = 0; i < 400 && saved.length() < 16; i++) Thread.sleep(25);
        assertEquals("mj\u00f6lk och br\u00f6d", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void attachmentIsFetchedAfterQuietTimeDroppedTheLink() throws Exception {
        // the quiet-time tick, until it finds the link idle since the tick before and drops it
        TransportFactory link = AccountManager.getConnectionAdapter();
        for (int i = 0; i < 100 && link.isConnected(); i++) link.disconnect(null, true);
        attachmentIsFetchedIntoChosenFolder();
    }

    @Test
    public void mailSentAfterAFetchAndAQuietTimeDropGoesOut() throws Exception {
        attachmentIsFetchedAfterQuietTimeDroppedTheLink();
        // the relay's last chunk answer finishes the download; a finished task leaves the queue
        for (int i = 0; i < 80 && AccountManager.getInstance().isBusy(); i++) Thread.sleep(25);
        TransportFactory link = AccountManager.getConnectionAdapter();
        for (int i = 0; i < 100 && link.isConnected(); i++) link.disconnect(null, true);
        ComposeScreen c = new ComposeScreen(null, store);
        int before = relay.countMail("dan@example.se", 1);
        ((TextFieldItem) c.getItem(1)).setText("dan@example.se;");
        ((TextFieldItem) c.getItem(5)).setText("Efter hamta");
        // The send task runs on the test thread, and delivered then waits for the relay to count
        // the mail.
        new AccountStatusSendTask(c).run();
        assertEquals(before + 1, delivered("dan@example.se", before));
    }

    @Test
    public void savedFileOpensInAHandlerThatOpensNotInTheSendHandler() throws Exception {
        photo("visa.jpg");
        MailContentHandler send = new MailContentHandler();
        send.init();
        FileSaver saved = new FileSaver("image/jpeg", "file:///mem/visa.jpg", host);
        // save is expected to return 1 for the JPEG copied to mem.
        assertEquals(1, saved.save());
        Alert question = ScreenBase.showMessage("Vill du \u00f6ppna den bifogade filen?", 16, saved);
        question.select(question.okCommand);
        assertNull(ScreenBase.getCurrentAlert());
        // Answering OK to the open question must close it and must not activate the separately
        // started send handler.
        assertFalse(send.isActive());
    }

    @Test
    public void forwardHasPrefixNoRecipientAndReachesNewOne() throws Exception {
        relay.addMail(ME, "bo@example.se", "Bo", "Protokoll", "Bifogat");
        final MessageViewer v = view("Protokoll");
        ComposeScreen c = (ComposeScreen) shown(ComposeScreen.class, () -> v.commandAction(Commands.forward, v));
        // Item 5 holds the subject and item 1 the recipients. A forward gets the prefix and starts
        // with no recipient.
        assertEquals("VB: Protokoll", c.getItem(5).text);
        assertEquals("", c.getItem(1).text);
        int before = relay.countMail("cecilia@example.se", 1);
        ((TextFieldItem) c.getItem(1)).setText("cecilia@example.se;");
        new AccountStatusSendTask(c).run();
        assertEquals(before + 1, delivered("cecilia@example.se", before));
    }

    @Test
    public void forwardedMailCarriesTheOriginalsFile() throws Exception {
        final MessageViewer v = view("Lista");
        ComposeScreen c = (ComposeScreen) shown(ComposeScreen.class, () -> v.commandAction(Commands.forward, v));
        ((TextFieldItem) c.getItem(1)).setText("dan@example.se;");
        new AccountStatusSendTask(c).run();
        byte[] got = null;
        // relay.file gives the stored file bytes for this recipient, subject and file name. It is
        // null until they arrive, so the loop polls for up to 10 s.
        for (int i = 0; i < 400 && (got = relay.file("dan@example.se", "VB: Lista", "lista.txt")) == null; i++) Thread.sleep(25);
        assertArrayEquals("mj\u00f6lk och br\u00f6d".getBytes("UTF-8"), got);
    }

    @Test
    public void bccFieldIsAddedOnRequestAndItsRecipientGetsTheMail() throws Exception {
        ComposeScreen c = new ComposeScreen(null, store);
        // Item 3 does not exist until addBccRecipient adds it.
        assertNull(c.getItem(3));
        c.commandAction(Commands.addBccRecipient, c);
        int before = relay.countMail("dan@example.se", 1);
        ((TextFieldItem) c.getItem(1)).setText("cecilia@example.se;");
        ((TextFieldItem) c.getItem(3)).setText("dan@example.se;");
        ((TextFieldItem) c.getItem(5)).setText("Hemligt");
        new AccountStatusSendTask(c).run();
        // The third address appears only in the Bcc field, so one new mail counted for it shows
        // that Bcc recipients get the mail.
        assertEquals(before + 1, delivered("dan@example.se", before));
    }

    /** The phone's locale (MicroEmulator gives it only to MIDlets it loads; Config may be loaded already). */
    @Test
    public void fileSharedThroughContentHandlerOpensComposeWithIt() throws Exception {
        photo("bild.jpg");
        MailContentHandler handler = new MailContentHandler();
        handler.init();
        handler.start();
        final Invocation share = new Invocation("file:///mem/bild.jpg", "image/jpeg", null);
        ComposeScreen c = (ComposeScreen) shown(ComposeScreen.class, () -> {
            try {
                // The started handler receives the invocation made through the registry and is
                // expected to open a compose screen with the file.
                Registry.getRegistry("galleri").invoke(share);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Item 8 is the attachment field; its text names the attached file.
        assertTrue(c.getItem(8).text.indexOf("bild.jpg") >= 0);
    }

    @Test
    public void centreKeyOnTheAttachmentFieldOpensTheFileChooser() throws Exception {
        final ComposeScreen c = new ComposeScreen(null, store);
        c.setFocus(8);
        // With focus on item 8, FIRE is expected to open the AttachmentListener chooser.
        shown(AttachmentListener.class, () -> Emulator.key(c, c.getKeyCode(Canvas.FIRE)));
    }

    @Test
    public void cameraPhotoIsAttachedToNewMailAndUploadedWithIt() throws Exception {
        byte[] big = new byte[40000]; // two chunks
        // The fixed seed makes the 40000 bytes the same on every run.
        new java.util.Random(7).nextBytes(big);
        Files.write(new File(mem, "foto.jpg").toPath(), big);
        // The attachImage command is expected to take its photo from the file URL this property
        // names.
        System.setProperty("camera.photo", "file:///mem/foto.jpg");
        ComposeScreen c = (ComposeScreen) shown(ComposeScreen.class, () -> host.commandAction(Commands.attachImage, host));
        assertTrue(c.getItem(8).text.indexOf("foto.jpg") >= 0);
        ((TextFieldItem) c.getItem(1)).setText("cecilia@example.se;");
        ((TextFieldItem) c.getItem(5)).setText("Foto");
        new AccountStatusSendTask(c).run();
        byte[] got = null;
        for (int i = 0; i < 400 && (got = relay.file("cecilia@example.se", "Foto", "foto.jpg")) == null; i++) Thread.sleep(25);
        // All 40000 bytes are compared, so a lost, repeated or reordered chunk fails the test.
        assertArrayEquals(big, got);
    }

    @Test
    public void mailWhoseFileCannotBeUploadedGoesBackToDrafts() throws Exception {
        photo("borta.jpg");
        System.setProperty("camera.photo", "file:///mem/borta.jpg");
        ComposeScreen c = (ComposeScreen) shown(ComposeScreen.class, () -> host.commandAction(Commands.attachImage, host));
        // The file is deleted after it is attached but before sending, so its upload cannot
        // succeed.
        new File(mem, "borta.jpg").delete();
        ((TextFieldItem) c.getItem(1)).setText("cecilia@example.se;");
        ((TextFieldItem) c.getItem(5)).setText("Borta");
        new AccountStatusSendTask(c).run();
        // Polls for up to 10 s for the mail in folder 4, which is where the mail is expected to
        // return.
        for (int t = 0; t < 400; t++, Thread.sleep(25)) {
            Folder drafts = (Folder) store.loadFolders(true).get(4);
            for (int i = 0; drafts != null && i < drafts.getMessageCount(); i++) {
                MailRecord r = store.getHeaderById(drafts.getHeaderIdAt(i));
                if (r != null && "Borta".equals(r.subject)) return;
            }
        }
        throw new AssertionError("not in drafts");
    }

    /** A directory entry the user acted on, selected in the contact screen's result list. */
    private static ContactSearchScreen contact(String name, String email, String cell) throws Exception {
        // The contact is built from an address, gets a CELL number entry under key 4, and is
        // selected. Then the search screen is built and its row for the name is picked.
        ContactRecord c = ContactFactory.fromAddress(new MailAddress(1, email, name, 1));
        ConnectorSettings type = new ConnectorSettings();
        type.put(0, new ObjectSet());
        type.getList(0).add("CELL");
        c.put(4, new ObjectSet());
        c.getList(4).add(type);
        c.getList(4).add(cell);
        ContactSelection.select(c);
        ContactSearchScreen screen = ContactSearchScreen.getInstance(new FormBase(null));
        ChoiceItem2 list = (ChoiceItem2) field(screen, "resultList");
        // Rows are selected from 0 upward until the list's value contains the name.
        for (int i = 0; list.getValue() == null || list.getValue().indexOf(name) < 0; i++) list.setSelectedIndex(i);
        ScreenBase.dismissAll();
        return screen;
    }

    @Test
    public void directoryEntryDetailsThenSaveToPhone() throws Exception {
        ContactSearchScreen s = contact("Erik Ek", "erik@example.se", "0701112233");
        // The details view is expected to add an item carrying the email address, and back must
        // remove it again.
        s.commandAction(Commands.accountInfo, s);
        boolean shown = false;
        for (int i = 0; i < s.getItemCount(); i++) shown |= "erik@example.se".equals(s.getItemAt(i).text);
        assertTrue(shown);
        s.commandAction(Commands.back, s);
        for (int i = 0; i < s.getItemCount(); i++) assertFalse("erik@example.se".equals(s.getItemAt(i).text));
        s.commandAction(Commands.saveToPhone, s);
        assertEquals("Kontakten har sparats i din telefonbok!", ScreenBase.getCurrentAlert().text);
        ScreenBase.dismissAll();
    }

    @Test
    public void earlierContactIsListedOnceAndRowCommandsNeedARow() throws Exception {
        contact("Gun Gran", "gun@example.se", "0707778899");
        // Selecting the same contact a second time must not add a second row with its name.
        ContactSearchScreen s = contact("Gun Gran", "gun@example.se", "0707778899");
        int listed = 0;
        for (String label : (String[]) field(s, "resultLabels")) listed += "Gun Gran".equals(label) ? 1 : 0;
        assertEquals(1, listed);
        ChoiceItem2 list = (ChoiceItem2) field(s, "resultList");
        s.setFocus(3);
        // With no row selected, saveToPhone must not be offered; selecting row 0 brings it back.
        list.setSelectedIndex(-1);
        assertFalse(s.screenCommands().contains(Commands.saveToPhone));
        list.setSelectedIndex(0);
        assertTrue(s.screenCommands().contains(Commands.saveToPhone));
    }

    @Test
    public void recipientAddedFromSearchOpenedInComposeAndTheTabsSearchIsItsOwnAgain() throws Exception {
        ContactSearchScreen s = contact("Hans Holm", "hans@example.se", "0702223344");
        int row = ((ChoiceItem2) field(s, "resultList")).getSelectedIndex();
        ComposeScreen c = new ComposeScreen(null, store);
        c.setFocus(1);
        // Searching from compose with focus on item 1 opens the search in picking mode, which
        // offers cancel.
        c.commandAction(Commands.contactSearch, c);
        assertTrue(s.screenCommands().contains(Commands.cancel));
        ((ChoiceItem2) field(s, "resultList")).setSelectedIndex(row);
        s.commandAction(Commands.addRecipient, s);
        assertEquals("hans@example.se;", c.getItem(1).text);
        // Once the recipient is added, the address and a separator are written into item 1. The
        // search goes back to its tab form, with exit and without cancel.
        assertTrue(s.screenCommands().contains(Commands.exit) && !s.screenCommands().contains(Commands.cancel));
    }

    @Test(timeout = 20000)
    public void smsToContactsMobileNumberIsSent() throws Exception {
        ContactSearchScreen s = contact("Frida Fors", "frida@example.se", "0704445566");
        int port;
        // Port 0 makes the system choose a free port. The socket is closed at once, and that port
        // number then serves as both the SMS gateway setting and the listening connection.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("sms.gateway", String.valueOf(port));
        MessageConnection phone = (MessageConnection) Connector.open("sms://:" + port);
        try {
            s.commandAction(Commands.sendSms, s);
            TextBox box = (TextBox) field(s, "inputBox");
            // The title check matches only the last seven digits of the contact's mobile number.
            assertTrue(box.getTitle().indexOf("4445566") >= 0);
            box.setString("Ring mig");
            s.commandAction(Commands.send, box);
            // receive blocks until the message arrives; the 20 s test timeout bounds that wait.
            assertEquals("Ring mig", ((TextMessage) phone.receive()).getPayloadText());
        } finally {
            phone.close();
        }
    }

    /** A folder of the file's name that cannot be replaced: the save stops with a message instead of downloading into nothing. */
    @Test
    public void attachmentThatCannotReplaceWhatHoldsItsNameIsNotFetched() throws Exception {
        File taken = new File(mem, "lista.txt");
        taken.delete();
        // A non-empty directory named lista.txt sits where the file would be saved.
        new File(taken, "inne").mkdirs();
        try {
            MessageViewer v = fetchListaIntoMem();
            Alert replace = Emulator.shownAlert();
            // Polls for up to 200 × 25 ms = 5 s for the question about the existing file.
            for (int i = 0; i < 200 && (replace == null || !replace.text.startsWith("Filen finns redan")); i++, Thread.sleep(25))
                replace = Emulator.shownAlert();
            final Alert yes = replace;
            Emulator.onEventThread(() -> yes.select(yes.okCommand));
            assertEquals("Det g\u00e5r inte att spara den bifogade filen h\u00e4r. F\u00f6rs\u00f6k i en annan mapp.",
                    ScreenBase.getCurrentAlert().text);
            // A null downloader field means no download was started.
            assertNull(field(v, "downloader"));
            ScreenBase.dismissAll();
        } finally {
            // The inner directory is removed first, because File.delete does not remove a
            // directory that is not empty.
            new File(taken, "inne").delete();
            taken.delete();
        }
    }

    @Test
    public void newSearchAfterDetailsOfALaterRowSelectsItsFirstResult() throws Exception {
        contact("Jan Jansson", "jan@example.se", "0706667788");
        ContactSearchScreen s = contact("Kim Krok", "kim@example.se", "0708889900");
        ((ChoiceItem2) field(s, "resultList")).setSelectedIndex(((String[]) field(s, "resultLabels")).length - 1);
        s.commandAction(Commands.accountInfo, s);
        s.commandAction(Commands.back, s);
        Object earlier = field(s, "resultList");
        ((TextFieldItem) field(s, "searchField")).setText("Ivar");
        s.commandAction(Commands.search, s);
        // Waits up to 10 s for mode 1 and for a result list object different from the earlier one.
        for (int i = 0; i < 400 && (s.mode != 1 || field(s, "resultList") == earlier); i++) Thread.sleep(25);
        Thread.sleep(300); // the task's thread ends the rebuild just after it puts the new list there
        assertArrayEquals(new String[] { "Ivar Isaksson" }, (String[]) field(s, "resultLabels"));
        // After the new search, its first result must be selected, even though a later row was
        // selected before.
        assertEquals(0, ((ChoiceItem2) field(s, "resultList")).getSelectedIndex());
        s.commandAction(Commands.accountInfo, s);
        boolean shown = false;
        for (int i = 0; i < s.getItemCount(); i++) shown |= "ivar@example.se".equals(s.getItemAt(i).text);
        assertTrue(shown);
        s.commandAction(Commands.back, s);
        ScreenBase.dismissAll();
    }
}
