package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.seven.client.Z7Socrates;

/** Mail store, compose/send, reply all, read state and quick replies, through the screens' own code. */
public class MailTest {
    /**
     * Used both as the account id and as the record-store key in setUp, and as the mail tab's
     * entry key in up(), so all three point at the same account.
     */
    private static final int ACCOUNT = 5;
    private static final String ME = "jag@firma.se";
    private Account account;
    private MailDataStore store;

    @BeforeClass
    public static void up() {
        Emulator.start();
        Z7Socrates.midlet = new Z7Socrates();
        ScreenBase.init(Z7Socrates.midlet, null);
        AccountManager.settings = new Settings();
        MailApp app = new MailApp(null);
        app.tabs = new MenuScreen();
        app.tabs.addEntry(ACCOUNT, MessageHost.create());
    }

    @Before
    public void setUp() {
        for (int t = 1; t <= 3; t++) RecordStore.deleteStore(t, ACCOUNT);
        // This store's key adds the same 256 that setUp passes to initDataStore, shifted left by
        // four: 5 + 4096 = 4101.
        RecordStore.deleteStore(4, ACCOUNT + (256 << 4));
        RecordStore.deleteStore(6, ACCOUNT);
        new TaskScheduler(null); // an idle scheduler: other test classes may leave a busy one behind
        account = new Account("Post");
        account.accountId = ACCOUNT;
        account.email = ME;
        account.serviceHandler = new SettingsStore(account, null);
        SyncDataStore sds = new SyncDataStore(account);
        account.dataStores = sds;
        sds.initDataStore((short) 256);
        store = sds.getMailStore();
        store.markLoaded();
    }

    private static MailAddress address(String a) {
        return new MailAddress(1, a, "", 1);
    }

    /** Delivers a mail from the server into the inbox and returns its header. */
    private MailRecord receive(String subject, String[] to, String[] cc) {
        DeviceHolder in = new DeviceHolder();
        in.setSubject(subject);
        in.setBody("Hej p\u00e5 dig");
        in.setFrom(new MailAddress(1, "anna@x.se", "Anna", 1));
        // Kind 0 holds the to list and kind 1 the cc list, as the compose test reads them back
        // with getRecipient.
        for (int i = 0; i < to.length; i++) in.addAddress(0, address(to[i]));
        for (int i = 0; i < cc.length; i++) in.addAddress(1, address(cc[i]));
        in.setDate(new Date());
        in.setUnread(true);
        ItemKey[] key = new ItemKey[1];
        assertEquals(Result.OK, store.addItem(new FolderKey(1), in, key, new ItemValue[1]));
        Folder inbox = (Folder) store.folders.get(1);
        // With a single mail in the inbox, position 0 is the mail just added.
        return store.getHeaderById(inbox.getHeaderIdAt(0));
    }

    @Test
    public void receivedMailIsListedInInboxWithUnreadCounter() {
        MailRecord h = receive("Lunch", new String[] { ME }, new String[0]);
        Folder inbox = (Folder) store.folders.get(1);
        assertEquals(1, inbox.getMessageCount());
        assertEquals(1, inbox.unreadCount);
        assertEquals("Lunch", h.subject);
        assertTrue(h.unread);
        assertEquals("anna@x.se", store.fetchMail(h.messageId, h.folderId).getSender().getAddress());
        // the counter survives a reload of the folder store
        assertEquals(1, ((Folder) store.loadFolders(true).get(1)).unreadCount);
    }

    /** The mail tab re-orders the folders at each store change while the sync thread adds mail. */
    @Test
    public void mailAddedWhileTheFoldersAreReorderedIsKept() throws Throwable {
        // 100 mails give the reload many chances to interleave with an add; any mail lost to it
        // makes the count fall short.
        meanwhile(() -> store.loadFolders(false), () -> {
            for (int i = 0; i < 100; i++) receive("Post " + i, new String[] { ME }, new String[0]);
        });
        assertEquals(100, ((Folder) store.folders.get(1)).getMessageCount());
    }

    @Test
    public void theTabsCommandsReadWhileTheMailTabShowsItsInboxAreWhole() throws Throwable {
        // The tab looks the account up in the account list; it is removed in finally so later
        // tests never find it there.
        AccountManager.getAccountList().register(account);
        final MenuScreen tabs = MailApp.getInstance().tabs;
        final MessageHost host = (MessageHost) tabs.getHost(ACCOUNT);
        host.setOption(ACCOUNT, false);
        receive("Lista", new String[] { ME }, new String[0]);
        Emulator.settle(); // the tab's own rebuild on the event thread is done
        try {
            // the event thread puts the shown tab's commands on the device's menu while the event menu's entry opens the inbox
            meanwhile(tabs::activeCommands, () -> {
                // The loop is repeated so the other thread's reads fall at many points of the
                // rebuild.
                for (int i = 0; i < 300; i++) host.showFolder(1);
            });
        } finally {
            AccountManager.getAccountList().remove(account);
        }
    }

    /** Runs work while another thread runs repeat over and over, as the program's other thread does; rethrows what that threw. */
    private static void meanwhile(final Runnable repeat, Runnable work) throws Throwable {
        // One-element arrays let the anonymous thread share the stop flag and its failure with
        // this method.
        final boolean[] done = { false };
        final Throwable[] failed = { null };
        Thread other = new Thread() {
            public void run() {
                try {
                    while (!done[0]) repeat.run();
                } catch (Throwable t) {
                    // The first throwable ends the loop and the thread, so only one failure is
                    // kept.
                    failed[0] = t;
                }
            }
        };
        other.start();
        try {
            work.run();
        } finally {
            // The flag is set and the thread joined even when work throws, so no thread outlives
            // the test. If work throws, its exception propagates and the other thread's failure is
            // dropped.
            done[0] = true;
            other.join();
        }
        // Read only after join, so the other thread's last write is seen.
        if (failed[0] != null) throw failed[0];
    }

    @Test
    public void mailFromBlockedSenderIsRefused() {
        ObjectSet blocked = new ObjectSet();
        blocked.add("anna@x.se");
        account.serviceHandler.setValue(new DateRequest((short) 256, 0, 12, blocked), false);
        DeviceHolder in = new DeviceHolder();
        in.setFrom(address("anna@x.se"));
        in.setDate(new Date());
        assertEquals(Result.BLOCKED, store.addItem(new FolderKey(1), in, new ItemKey[1], new ItemValue[1]));
        assertEquals(0, ((Folder) store.folders.get(1)).getMessageCount());
    }

    @Test
    public void fullFolderDropsItsOldestMailForANewerOne() {
        // With this value at 1 the inbox holds a single mail, as the counts below show.
        account.serviceHandler.setValue(new DateRequest((short) 256, 0, 18, new Integer(1)), false);
        MailRecord old = receive("Gammal", new String[] { ME }, new String[0]);
        MailRecord fresh = receive("Ny", new String[] { ME }, new String[0]);
        Folder inbox = (Folder) store.folders.get(1);
        assertEquals(1, inbox.getMessageCount());
        assertEquals(fresh.headerId, inbox.getHeaderIdAt(0));
        assertEquals(null, store.getHeaderById(old.headerId));
        // The dropped mail was unread too, so the counter stays at 1, not 2.
        assertEquals(1, inbox.unreadCount);
    }

    @Test
    public void composedMailIsQueuedInOutboxWithEachPartInPlace() {
        ComposeScreen c = new ComposeScreen(null, store);
        ((TextFieldItem) c.getItem(1)).setText("bo@y.se;");
        ((TextFieldItem) c.getItem(2)).setText("cia@z.se");
        ((TextFieldItem) c.getItem(5)).setText("M\u00f6te");
        ((TextFieldItem) c.getItem(6)).setText("Klockan tio");
        // Run directly on the test thread, so the outbox is filled by the time the asserts run.
        new AccountStatusSendTask(c).run();

        Folder outbox = (Folder) store.folders.get(2);
        assertEquals(1, outbox.getMessageCount());
        MailRecord h = store.getHeaderById(outbox.getHeaderIdAt(0));
        DeviceHolder m = store.fetchMail(h.messageId, h.folderId);
        assertEquals("M\u00f6te", m.getSubject());
        assertEquals("Klockan tio", m.getBody());
        assertEquals("bo@y.se", m.getRecipient(0, 0).getAddress());
        assertEquals(1, m.getAddressCount(0));
        assertEquals("cia@z.se", m.getRecipient(1, 0).getAddress());
        assertEquals(ME, m.getSender().getAddress());
        // queued as a pending add for the scheduler's pending-transaction run, which sends it
        assertEquals(1, PendingTxLog.readEntries(account, new int[1][]).length);
        // Sending from a new compose never touches the drafts folder.
        assertEquals(0, ((Folder) store.folders.get(4)).getMessageCount());
    }

    @Test
    public void replyAllLeavesOutOwnAddressAndSender() {
        MailRecord original = receive("Hej", new String[] { ME, "bo@y.se" }, new String[] { "cia@z.se", ME });
        MailRecord reply = new MailRecord(original);
        // Not yet in any folder; type 5 makes the screen fill in the fields as reply all.
        reply.folderId = -1;
        reply.type = 5;
        ComposeScreen c = new ComposeScreen(reply, store);
        // The sender comes first, each address ends with ';', and ME is left out although it is in
        // both to and cc.
        assertEquals("anna@x.se;bo@y.se;", c.getItem(1).text);
        assertEquals("cia@z.se;", c.getItem(2).text);
        assertEquals("Sv: Hej", c.getItem(5).text);
    }

    @Test
    public void draftWithoutAttachmentsIsEditedAndSentOutOfDrafts() {
        // Created for folder 4, the drafts folder that saveNewMail puts it into.
        MailRecord d = new MailRecord((short) 4);
        d.subject = "Utkast";
        DeviceHolder m = MailDataStore.createMailFromHeader(d);
        m.setSubject("Utkast");
        assertTrue(store.saveNewMail(d, m));
        Folder drafts = (Folder) store.folders.get(4);
        MailRecord draft = store.getHeaderById(drafts.getHeaderIdAt(0));

        ComposeScreen edit = new ComposeScreen(draft, store);
        ((TextFieldItem) edit.getItem(1)).setText("bo@y.se");
        new AccountStatusSendTask(edit).run();
        // Sending moves the draft: its header is gone and the outbox gets the mail.
        assertEquals(0, drafts.getMessageCount());
        assertEquals(null, store.getHeaderById(draft.headerId));
        assertEquals(1, ((Folder) store.folders.get(2)).getMessageCount());
    }

    @Test
    public void cancellingTheDiscardQuestionKeepsReplyMode() {
        MailRecord reply = new MailRecord(receive("Hej", new String[] { ME }, new String[0]));
        reply.folderId = -1;
        reply.type = 2;
        ComposeScreen c = new ComposeScreen(reply, store);
        c.commandAction(Commands.back, c);
        Alert question = ScreenBase.getCurrentAlert();
        c.handleDialogResult(question.cancelCommand, question);
        // Cancelling the discard question leaves the state at 2, the type the reply was opened
        // with.
        assertEquals(2, c.state);
    }

    @Test
    public void childFolderIsPlacedAfterItsParent() {
        Folder child = new Folder(-1, (short) 6, (short) 9);
        Folder parent = new Folder(-1, (short) 9, (short) 0);
        // The child is written before its parent, so the order checked below cannot come from
        // write order.
        RecordStore.write(1, ACCOUNT, -1, child);
        RecordStore.write(1, ACCOUNT, -1, parent);
        ConnectorSettings folders = store.loadFolders(true);
        int p = -1, c = -1;
        for (int i = 0; i < folders.size(); i++) {
            if (folders.keyAt(i) == 9) p = i;
            if (folders.keyAt(i) == 6) c = i;
        }
        // p >= 0 proves the parent was found; c > p then proves the child was too.
        assertTrue(p >= 0 && p < c);
    }

    @Test
    public void markReadInViewerUpdatesFolderCounter() {
        MailRecord h = receive("Fakturan", new String[] { ME }, new String[0]);
        MessageViewer viewer = new MessageViewer();
        assertTrue(viewer.openMessage(h, account));
        viewer.commandAction(Commands.markRead, viewer);
        // A reload reads the counter as stored, not the copy in memory.
        assertEquals(0, ((Folder) store.loadFolders(true).get(1)).unreadCount);
        assertFalse(store.getHeaderById(h.headerId).unread);
    }

    @Test
    public void smsToContactWithoutMobileNumberWarns() throws Exception {
        ContactRecord c = new ContactRecord();
        ObjectSet phones = new ObjectSet();
        ConnectorSettings home = new ConnectorSettings();
        ObjectSet types = new ObjectSet();
        types.add("HOME");
        // The phone's only type is HOME, so the contact has a number but no mobile one.
        home.put(0, types);
        phones.add(home);
        phones.add("08-123456");
        c.put(4, phones);
        ContactSelection.select(c);
        ContactSearchScreen screen = ContactSearchScreen.getInstance(new FormBase(null));
        ((ChoiceItem2) field(screen, "resultList")).setSelectedIndex(0);
        // Cleared so that the alert read below is the one raised by the command.
        ScreenBase.dismissAll();
        screen.commandAction(Commands.sendSms, screen);
        assertEquals("Inget telefonnummer", ScreenBase.getCurrentAlert().text);
    }

    /** The screen's own form and edit box (private fields: the MIDlet under test is not the active one). */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void quickReplyListSavesAndReloads() throws Exception {
        // Both are cleared so the list starts empty of saved replies.
        RecordStore.deleteStore(8, 0);
        AccountManager.getProperties().remove(10003);
        QuickReplyScreen q = new QuickReplyScreen(new Form("x"));
        q.showQuickReplies();
        q.commandAction(Commands.newItem, (FormBase) field(q, "listForm"));
        TextBox box = (TextBox) field(q, "editBox");
        box.setString("H\u00f6rs sen");
        q.commandAction(Commands.ok, box);

        // A new screen reads the list from storage, not from the first screen's memory.
        QuickReplyScreen reloaded = new QuickReplyScreen(new Form("x"));
        reloaded.showQuickReplies();
        ChoiceItem2 items = (ChoiceItem2) field(reloaded, "replyList");
        // Index 5 is the new reply, after the five entries the list starts with.
        items.setSelectedIndex(5);
        assertEquals("H\u00f6rs sen", items.getValue());
    }
}
