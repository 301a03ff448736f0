package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

/** Login, sync both ways and chunked body download against the relay stand-in, through the client's own engine. */
public class SyncTest {
    private static RelayServer relay;
    private static Account anna;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        // Two accounts, one mail to anna, and two contacts, of which only Bo Berg contains "berg".
        relay = RelayFixture.start("account anna@example.se hemligt1 Anna\naccount bo@example.se hemligt2 Bo\n"
                + "mail anna@example.se bo@example.se | Lunch | Ses vi vid tolv?\n"
                + "contact Bo Berg | bo@example.se | 0707654321\ncontact Cecilia Carlsson | cecilia@example.se | 0703\n");
        // Connected and logged in once; every test shares anna's mailbox, so counts go by subject.
        RelayFixture.connect(relay);
        anna = RelayFixture.account(41, "anna@example.se", "hemligt1");
        RelayFixture.login(anna);
    }

    @AfterClass
    public static void down() throws Exception {
        RelayFixture.stop(relay);
    }

    /** Records the final result of a task. */
    static final class Outcome implements ChangeListener {
        Result result;
        Task task;

        /**
         * Wakes await() for the first result.
         */
        public synchronized void onTaskFinished(Task t, Result r) {
            task = t;
            result = r;
            notifyAll();
        }

        synchronized Result await() throws InterruptedException {
            // One wait of at most 10 s; it is null when no result came, so the caller's assert
            // fails instead of hanging.
            if (result == null) wait(10000);
            return result;
        }
    }

    private static Folder inbox(Account a) {
        return (Folder) a.getDataStores().getMailStore().folders.get(1); // a reload would empty the map the sync writes to
    }

    private static boolean inboxHas(Account a, String subject) throws InterruptedException {
        // Up to 200 × 25 ms, 5 s.
        for (int t = 0; t < 200; t++) {
            if (count(a, 1, subject) > 0) return true;
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void loginWithStoredPasswordGivesAddressAndStatus() throws Exception {
        assertEquals(3, anna.accountStatus);
        assertNotNull(anna.address);
        Account wrong = RelayFixture.account(42, "bo@example.se", "fel");
        RelayFixture.login(wrong);
        assertEquals(4, wrong.accountStatus);
    }

    @Test
    public void mailAddedOnRelayArrivesInInbox() throws Exception {
        anna.getServiceItem(256).requestFolderSync();
        assertTrue(inboxHas(anna, "Lunch"));
        relay.addMail("anna@example.se", "cecilia@example.se", "Cecilia", "Nytt", "Hej Anna");
        assertTrue(inboxHas(anna, "Nytt"));
    }

    /** Sends a mail to Bo from a compose screen, as Skicka does, and waits until it has reached him. */
    private static void send(String subject) throws InterruptedException {
        // Counted first, so the wait below sees the one new mail.
        int before = relay.countMail("bo@example.se", 1);
        ComposeScreen c = new ComposeScreen(null, anna.getDataStores().getMailStore());
        ((TextFieldItem) c.getItem(1)).setText("bo@example.se;");
        ((TextFieldItem) c.getItem(5)).setText(subject);
        ((TextFieldItem) c.getItem(6)).setText("Klockan tre");
        // The task runs on this thread, as Skicka's task would run.
        new AccountStatusSendTask(c).run();
        // Waits up to 10 s for the relay to hold one more mail for Bo.
        for (int i = 0; i < 400 && relay.countMail("bo@example.se", 1) == before; i++) Thread.sleep(25);
        assertEquals(before + 1, relay.countMail("bo@example.se", 1));
    }

    @Test
    public void sentMailIsAcknowledgedLeavesTheLogAndReachesRecipient() throws Exception {
        send("Fika");
        // Waits until the log holds no sent change for the mail service.
        for (int i = 0; i < 200 && RelayFixture.changes(anna, 256, 1, 2) > 0; i++) Thread.sleep(25);
        assertEquals(0, RelayFixture.changes(anna, 256, 1, 2));
    }

    @Test
    public void refreshDataDropsTheUnsentReadMarkAndFetchesTheRelaysMailLinkedAgain() throws Exception {
        anna.getServiceItem(256).requestFolderSync();
        assertTrue(inboxHas(anna, "Lunch"));
        MailDataStore store = anna.getDataStores().getMailStore();
        Outcome done = new Outcome();
        synchronized (RelayFixture.taskQueue()) { // the read mark waits behind the refresh, unsent
            TaskScheduler.submitRefreshData(anna, done);
            MailRecord lunch = lunch(store);
            // Marked read only here; the lock keeps it from being sent before the refresh.
            lunch.unread = false;
            store.updateHeader(lunch);
        }
        assertEquals(Result.OK, done.await());
        assertTrue(inboxHas(anna, "Lunch"));
        MailRecord lunch = lunch(store);
        // Unread again: the refresh dropped the unsent mark.
        assertTrue(lunch.unread);
        assertTrue(syncId(lunch) > 0);
    }

    /** The relay's id of the mail, once the sync has linked it, which it does just after writing the mail's header. */
    private static int syncId(MailRecord mail) throws InterruptedException {
        // getItemId fills the id into the one-element array.
        int[] syncId = new int[1];
        // Polls up to 5 s, because the link comes just after the header is written.
        for (int t = 0; t < 200 && syncId[0] <= 0; t++) {
            anna.getServiceItem(256).getItemMap().getItemId(mail.getItemKey(), syncId);
            if (syncId[0] <= 0) Thread.sleep(25);
        }
        return syncId[0];
    }

    @Test
    public void refreshDataBringsASentMailBackInSkickade() throws Exception {
        send("Protokoll");
        Outcome done = new Outcome();
        TaskScheduler.submitRefreshData(anna, done);
        assertEquals(Result.OK, done.await());
        // The sent mail comes back in folder 5, and folder 2 ends empty.
        for (int i = 0; i < 200 && count(5) == 0; i++) Thread.sleep(25);
        assertTrue(count(5) > 0);
        assertEquals(0, count(2));
        // the numbers the phone gives its new mails start again, and the relay keeps them apart from the older ones
        send("Protokoll 2");
        send("Protokoll 3");
        for (int i = 0; i < 200 && count(2) > 0; i++) Thread.sleep(25);
        assertEquals(0, count(2));
        // One string, so a failure shows all three counts; the match is on the whole subject, so
        // "Protokoll 2" does not count as "Protokoll".
        assertEquals("1 1 1", count(anna, 5, "Protokoll") + " " + count(anna, 5, "Protokoll 2") + " " + count(anna, 5, "Protokoll 3"));
    }

    /** The account's mails of the subject in the folder of the id. */
    private static int count(Account a, int folder, String subject) {
        MailDataStore store = a.getDataStores().getMailStore();
        Folder f = (Folder) store.folders.get(folder); // a reload would empty the map the sync writes to
        int n = 0;
        // A folder not yet loaded counts as 0.
        for (int i = 0; f != null && i < f.getMessageCount(); i++) {
            MailRecord r = store.getHeaderById(f.getHeaderIdAt(i)); // null while the sync is writing it
            n += r != null && subject.equals(r.subject) ? 1 : 0;
        }
        return n;
    }

    /** The messages in the folder of the id (0 before the store has its folders). */
    private static int count(int folder) {
        Folder f = (Folder) anna.getDataStores().getMailStore().folders.get(folder);
        return f == null ? 0 : f.getMessageCount();
    }

    /** The inbox's only mail called Lunch. */
    private static MailRecord lunch(MailDataStore store) {
        MailRecord found = null;
        Folder f = inbox(anna);
        for (int i = 0; i < f.getMessageCount(); i++) {
            MailRecord r = store.getHeaderById(f.getHeaderIdAt(i));
            if (r != null && "Lunch".equals(r.subject)) {
                // Fails if a second Lunch mail turns up; the result is null when there is none.
                assertTrue(found == null);
                found = r;
            }
        }
        return found;
    }

    @Test
    public void directorySearchFindsEntriesByName() throws Exception {
        Outcome done = new Outcome();
        int id = TaskScheduler.submitContactSearch(anna, "berg", done);
        assertEquals(Result.OK, done.await());
        // The finished task's result code is the id the submit returned.
        assertEquals(id, done.task.getResultCode());
        ConnectorSettings answer = (ConnectorSettings) done.task.getParam(10007);
        ObjectSet found = answer.getList(1056874);
        assertEquals(1, found.size());
        // Only Bo Berg matches "berg", and element 1 of list 5 holds his address.
        assertEquals("bo@example.se", ((ConnectorSettings) found.elementAt(0)).getList(5).elementAt(1));
    }

    @Test
    public void bodyLargerThanOneChunkDownloadsWhole() throws Exception {
        StringBuffer body = new StringBuffer();
        // At least 9,000 characters, more than one 5,120-byte chunk holds.
        for (int i = 0; body.length() < 9000; i++) body.append("rad ").append(i).append('\n');
        relay.addMail("anna@example.se", "bo@example.se", "Bo", "Lång", body.toString());
        assertTrue(inboxHas(anna, "Lång"));
        MailDataStore store = anna.getDataStores().getMailStore();
        Folder f = inbox(anna);
        MailRecord h = null;
        for (int i = 0; i < f.getMessageCount(); i++) {
            MailRecord r = store.getHeaderById(f.getHeaderIdAt(i));
            if ("Lång".equals(r.subject)) h = r;
        }
        assertTrue(syncId(h) > 0); // the download names the mail by that id
        DeviceHolder mail = store.fetchMail(h.messageId, h.folderId);
        // Two bytes a character, so the offset counts bytes: a first part of 2,000 characters
        // starts the download at 4,000.
        int have = mail.getBody().length() * 2;
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for (int offset = have; offset < mail.getBodyInfo().getFullSize(); offset += 5120) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            Outcome done = new Outcome();
            TaskScheduler.submitMailBodyDownload(chunk, anna, h, mail, offset, 5120, done);
            assertEquals(Result.OK, done.await());
            rest.write(chunk.toByteArray());
        }
        byte[] b = rest.toByteArray();
        char[] text = new char[b.length / 2];
        // Each character is two bytes, the low byte first.
        for (int i = 0; i < text.length; i++) text[i] = (char) ((b[2 * i] & 0xFF) | ((b[2 * i + 1] & 0xFF) << 8));
        assertEquals(body.toString(), mail.getBody() + new String(text));
    }

    /** A file read in parts (at most 1000 bytes a read, as a slow card or socket gives them) goes up whole; a read that fails ends the upload. */
    @Test
    public void uploadReadInPartsArrivesWholeAndAFailedReadEndsIt() throws Exception {
        // Seed 3 gives the same bytes every run; the chunks are 5,000, 5,000 and 2,000.
        byte[] file = new byte[12000]; // three chunks of 5000
        new java.util.Random(3).nextBytes(file);
        assertEquals(Result.OK, upload(new ByteArrayInputStream(file) {
            public synchronized int read(byte[] b, int off, int len) {
                // At most 1000 bytes a read, so a 5000-byte chunk takes five reads.
                return super.read(b, off, Math.min(len, 1000));
            }
        }, 990001, file.length));
        assertArrayEquals(file, relay.upload("anna@example.se", 990001, "del.bin"));
        // A stream that fails on its first read ends the upload with READ_FAILED.
        assertEquals(Result.READ_FAILED, upload(new InputStream() {
            public int read() throws IOException {
                throw new IOException("kortet togs ut");
            }
        }, 990002, 100));
    }

    /** Uploads a file of the size from the stream, as AttachmentUploader does for a mail's file, and waits for the task's result. */
    private static Result upload(InputStream in, int id, int size) throws InterruptedException {
        ConnectorSettings params = new ConnectorSettings();
        params.put(ItemChange.ITEM_ID, new Integer(id));
        params.put(1051665, "del.bin");
        params.put(1051698, new Integer(size));
        ChunkTransfer transfer = new ChunkTransfer(anna.getPushChannel().getTransport((short) 256,
                (byte) anna.accountId, anna.address), params);
        Outcome done = new Outcome();
        // Kept in the transfer, so its chunk callbacks can name their task; the upload starts at
        // offset 0 in chunks of 5000.
        transfer.taskToken = TaskScheduler.submitAttachmentUpload(transfer, anna, size, in, id, 0, 5000, done);
        return done.await();
    }

    /** A chunk's failure that comes after its upload's task was cancelled and removed is dropped. */
    @Test
    public void uploadFailureAfterItsTaskIsGoneIsDropped() {
        ConnectorSettings params = new ConnectorSettings();
        ChunkTransfer transfer = new ChunkTransfer(anna.getPushChannel().getTransport((short) 256,
                (byte) anna.accountId, anna.address), params);
        transfer.taskToken = new Task(28).getResultCode(); // never queued, as one the worker has removed
        // Passes if the call returns without throwing.
        transfer.onChunkUploadFailed(params, 0, 5000, new ServiceException(ErrorCode.SERVER_ERROR, Result.FAILURE));
    }

    /** A pending-transaction run parked for retry while its account's login is refused stays unfinished until that account's retries are sent, then runs. */
    @Test
    public void pendingTransactionsParkedForRetryRunWhenTheRetriesAreSent() throws Exception {
        Account refused = new Account("refused");
        refused.accountId = 48;
        // Status 4 is a refused login, as a wrong password leaves it.
        refused.accountStatus = 4;
        Outcome done = new Outcome();
        TaskScheduler.submitPendingTx(refused, done, true, false);
        final java.util.concurrent.CountDownLatch ranAfterIt = new java.util.concurrent.CountDownLatch(1);
        // Queued after the parked run; it runs only once the worker has moved past that run.
        TaskScheduler.submitRunnable(new Runnable() {
            public void run() {
                ranAfterIt.countDown();
            }
        }, "after the parked run");
        assertTrue(ranAfterIt.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(done.task); // the worker finished it as it parked, and later removed it unrun

        // Status 3, a login that went through, lets the retries be sent.
        refused.accountStatus = 3;
        TaskScheduler.getInstance().sendRetries(48);
        assertNotNull(done.await());
    }

    @Test
    public void checkForUpdatesTellsItsListenerTheResult() throws Exception {
        Outcome done = new Outcome();
        TaskScheduler.submitCheckForUpdates(anna, done);
        assertEquals(Result.OK, done.await());
    }

    /** A batch delete of calendar items deletes no mail that has the same number. */
    @Test
    public void batchDeleteOfAnotherServiceLeavesTheMail() throws Exception {
        anna.getServiceItem(256).requestFolderSync();
        assertTrue(inboxHas(anna, "Lunch"));
        Vector ids = new Vector();
        // The mail's own header id, sent as an item of service 257.
        ids.addElement(new Integer(lunch(anna.getDataStores().getMailStore()).headerId));
        Outcome done = new Outcome();
        TaskScheduler.submitBatchDelete(anna, (short) 257, ids, done);
        done.await();
        assertEquals(1, count(anna, 1, "Lunch"));
    }

    /** A check of an account whose services cannot ask for their sync (it has no login) fails and ends its sync mark. */
    @Test
    public void failedCheckForUpdatesEndsTheAccountsSyncMark() throws Exception {
        // Account 46 is made but not logged in.
        Account other = RelayFixture.account(46, "cecilia@example.se", "hemligt3");
        try {
            Outcome done = new Outcome();
            TaskScheduler.submitCheckForUpdates(other, done);
            assertEquals(Result.FAILURE, done.await());
            assertFalse(other.syncing); // the account list showed it syncing
        } finally {
            // Removed, so it does not stay listed for the later tests.
            AccountManager.getAccountList().remove(other);
        }
    }

    /** Switching off an account's mail service switches off that service, not the calendar. */
    @Test
    public void disablingAServiceSwitchesOffThatService() throws Exception {
        Account other = RelayFixture.account(47, "cecilia@example.se", "hemligt3");
        try {
            // Both services on, so only the one switched off should change.
            other.serviceHandler.setServiceValue((short) 256, (byte) 1);
            other.serviceHandler.setServiceValue((short) 257, (byte) 1);
            TaskScheduler.submitDisableService(other, anna, (short) 256);
            // Waits up to 5 s for service 256's -10001 value to read 0.
            for (int i = 0; i < 200 && !new Byte((byte) 0).equals(other.serviceHandler.getValue((short) 256, 0, -10001)); i++) Thread.sleep(25);
            assertEquals(new Byte((byte) 0), other.serviceHandler.getValue((short) 256, 0, -10001));
            assertEquals(new Byte((byte) 1), other.serviceHandler.getValue((short) 257, 0, -10001));
        } finally {
            AccountManager.getAccountList().remove(other);
        }
    }
}
