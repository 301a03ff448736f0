/*
 * Tests one account's calendar from end to end. A relay server runs from a script of accounts,
 * events and meetings placed relative to today, and the account logs in once before the tests. The
 * tests then work through CalendarManager's screens, the account's CalendarStore, the relay's
 * view, and a second raw socket client that edits the same events. at counts days from the start
 * of today in the validator's time zone, so the script and the assertions agree on days whatever
 * the run date. Work lands on other threads, so waitFor polls conditions for about 20 s and screen
 * polls the display. offline cuts the link by pointing property 9 at "1" and restores it
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.*;

import com.seven.client.Z7Socrates;

import relay.RelayServer;

/** Calendar screens through CalendarManager, and calendar sync against the relay stand-in. */
public class CalendarJobsTest {
    /**
     * Shared by all tests; store is taken again whenever the calendar is switched back on, because
     * switching it off drops the old store.
     */
    private static RelayServer relay;
    private static Account account;
    private static CalendarManager cm;
    private static CalendarStore store;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        // Each line's start and end come from span, so the relay's items fall on known days:
        // events on days 3, 12 and 0, a meeting on day 4, and a daily meeting whose series the
        // tests find on days 9 to 11.
        relay = RelayFixture.start("account cal@example.se hemligt3 Cal\naccount org@example.se hemligt4 Org\n"
                + "meeting cal@example.se org@example.se " + span(4, 13) + " | Planering | org@example.se, cal@example.se\n"
                + "event cal@example.se " + span(3, 10) + " | Styrelsem\u00f6te\n"
                + "event cal@example.se " + span(12, 10) + " | Kickoff\n"
                + "event cal@example.se " + span(0, 22) + " | Fika\n"
                + "meeting cal@example.se org@example.se " + span(9, 20) + " daily 3 | Kv\u00e4llspass\n");
        MailApp app = RelayFixture.connect(relay);
        account = new Account("cal@example.se");
        account.accountId = 43;
        account.email = account.username = "cal@example.se";
        account.password = "hemligt3";
        account.serviceHandler = new SettingsStore(account, null);
        // The value 1 under 257 switches the calendar on before initialize, so the calendar data
        // store exists once the account is set up.
        account.serviceValues.put(257, new Byte((byte) 1));
        AccountManager.getAccountList().register(account);
        account.initialize();
        TaskScheduler.submitLogin(account);
        // Waits until the login moves the status away from 1.
        waitFor(() -> account.accountStatus != 1);
        // If the app has not built tabs yet, a tab host with the mail entry is made, so code that
        // reads app.tabs finds one.
        if (app.tabs == null) {
            app.tabs = new MenuScreen();
            app.tabs.addEntry(account.accountId, MessageHost.create());
        }
        store = (CalendarStore) account.getDataStores().getDataStore(257);
        cm = CalendarManager.forAccount(account);
    }

    @AfterClass
    public static void down() throws Exception {
        RelayFixture.stop(relay);
    }

    @Before
    public void show() {
        if (!account.isCalendarEnabled()) {
            account.serviceValues.put(257, new Byte((byte) 1));
            account.getDataStores().initDataStore((short) 257);
            store = (CalendarStore) account.getDataStores().getDataStore(257);
        }
        cm.onVisibilityChanged(0, false);
        cm.onVisibilityChanged(0, true);
    }

    private static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls up to 800 times, 25 ms apart (about 20 s), then asserts once more, so a timeout
        // fails with the condition's final value.
        for (int i = 0; i < 800 && !c.call(); i++) Thread.sleep(25);
        assertTrue(c.call());
    }

    /**
     * Goes to the start of today in the validator's zone, adds the days and sets the hour: at(1,
     * 12) is noon tomorrow and at(-1, 9) is nine yesterday.
     */
    private static Date at(int days, int hour) {
        Calendar cal = Calendar.getInstance(Validator.getTimeZone());
        cal.setTime(Validator.startOfDay(null));
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    /**
     * Formats an hour-long slot as two yyyyMMddHHmm stamps joined by a space, the form the script
     * lines use; span(0, 22) gives today 22:00 to 23:00.
     */
    private static String span(int days, int hour) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        return f.format(at(days, hour)) + " " + f.format(at(days, hour + 1));
    }

    /**
     * A one-hour appointment from hour to hour + 1 on the day, with the text under 1055745 that
     * subjectOn and find compare, and 0 under 1055753.
     */
    private static Message event(String subject, int day, int hour) {
        Message m = new Message();
        m.put(1055745, subject);
        m.put(1055753, new Integer(0));
        m.setStart(at(day, hour));
        m.setEnd(at(day, hour + 1));
        return m;
    }

    /** An event of the subject at the hour that repeats every day from its day until the start of day until. */
    private static Message dailySeries(String subject, int day, int hour, int until) {
        RecurrenceRule daily = new RecurrenceRule();
        daily.put(1055844, new Integer(0));
        daily.put(1055849, new Integer(1));
        // The rule ends at midnight starting day until, so dailySeries(s, 6, 9, 9) has occurrences
        // on days 6, 7 and 8, which occurrenceVersusSeriesEdit reads.
        daily.put(1055852, at(until, 0));
        Message series = event(subject, day, hour);
        series.put(1055769, daily);
        series.put(1055771, new ZoneInfo(Validator.getTimeZone()));
        series.put(1055772, Boolean.TRUE);
        return series;
    }

    private static ObjectSet day(int d) {
        return store.getApptsForDay(at(d, 0), Validator.getTimeZone());
    }

    private static String subjectOn(int d) {
        return ((Message) day(d).elementAt(0)).getString(1055745, null);
    }

    private static Message find(int d, String subject) {
        ObjectSet appts = day(d);
        for (int i = 0; i < appts.size(); i++)
            if (subject.equals(((Message) appts.elementAt(i)).getString(1055745, null))) return (Message) appts.elementAt(i);
        return null;
    }

    private static Message first(int d) {
        ObjectSet appts = day(d);
        // Gives null on an empty day, and synced treats null as not yet synced.
        return appts.size() > 0 ? (Message) appts.elementAt(0) : null;
    }

    /** True once the event's sync map item is there (the relay has taken the event). */
    private static boolean synced(Message m) {
        return m != null && Result.isSuccess(store.getMapItemByIdentifier(
                new ContactKey(m.getNativeId(), m.getNativeId().intValue(), (short) 257), new PendingChange[1]));
    }

    /**
     * Settles the emulator and checks the current displayable up to 100 times, 20 ms apart. It
     * throws an AssertionError if no screen of the type shows.
     */
    private static Displayable screen(Class type) throws Exception {
        for (int i = 0; i < 100; i++) {
            Emulator.settle();
            Displayable d = Z7Socrates.getCurrent();
            if (type.isInstance(d)) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    /**
     * With next null the command runs without waiting for a screen; callers use this when an alert
     * or a background save follows.
     */
    private static Displayable act(Command c, Displayable d, Class next) throws Exception {
        cm.commandAction(c, d);
        return next == null ? null : screen(next);
    }

    /**
     * Starts from the manager's home view, opens today's day list and moves forward d days. It
     * then opens the selected event, the earliest one of the day in monthToDayListToDetails.
     */
    private MessageHeaderForm details(int d) throws Exception {
        show();
        Displayable list = act(Commands.viewDay, cm, AgendaScreen.class);
        for (int i = 0; i < d; i++) list = act(Commands.nextDay, list, AgendaScreen.class);
        return (MessageHeaderForm) act(Commands.openScreen, list, MessageHeaderForm.class);
    }

    /**
     * Sets field 1001, which later checks read back as the subject, and saves. It then waits until
     * the account's pending transaction log is empty, meaning the change has left the phone.
     */
    private static void save(FormBase form, String subject) throws Exception {
        ((TextFieldItem) form.getItem(1001)).setText(subject);
        act(Commands.save, form, null);
        waitFor(() -> PendingTxLog.readEntries(account, new int[1][]).length == 0);
    }

    /** True while no calendar change waits to be sent or answered (an add is answered once its content is asked). */
    private static boolean settled() {
        return RelayFixture.changes(account, 257, 1, 2) == 0;
    }

    /**
     * Does the work with the relay out of reach (once no change of an earlier test is on its way), then lets the
     * client connect again.
     */
    private static void offline(Callable<Boolean> work) throws Exception {
        // Waits first for earlier changes, so none of them falls into the outage. The work then
        // runs with property 9 set to "1" and the link dropped, so it has no connection.
        waitFor(CalendarJobsTest::settled);
        Object port = AccountManager.getProperties().get(9);
        AccountManager.getProperties().put(9, "1");
        AccountManager.getConnectionAdapter().disconnect();
        assertTrue(work.call());
        AccountManager.getProperties().put(9, port);
        // Restoring the port and asking for updates makes the client connect again and send what
        // built up.
        TaskScheduler.submitCheckForUpdates(account, null);
    }

    @Test
    public void monthToDayListToDetails() throws Exception {
        store.addAppt(event("Lunch", 1, 12));
        store.addAppt(event("Frukost", 1, 8));
        MessageHeaderForm form = details(1);
        assertEquals("Frukost", form.item.getString(1055745, null));
        form = (MessageHeaderForm) act(Commands.nextAppointment, form, MessageHeaderForm.class);
        assertEquals("Lunch", form.item.getString(1055745, null));
    }

    /**
     * Lets test bodies be lambdas that throw checked exceptions.
     */
    private interface TabTest {
        void run(MenuScreen tabs) throws Exception;
    }

    /** Runs the test with the calendar as the selected tab of a shown tab host beside a mail tab. */
    private static void onCalendarTab(TabTest test) throws Exception {
        // The manager's homeScreen is restored afterwards, because showing it on a tab host can
        // change it.
        Displayable home = cm.homeScreen;
        MenuScreen tabs = new MenuScreen();
        tabs.addEntry(account.accountId, MessageHost.create());
        tabs.addEntry(257, cm);
        // The calendar tab is selected before the host is shown, so the host opens on it.
        tabs.selectTab(257);
        Emulator.show(tabs);
        try {
            test.run(tabs);
        } finally {
            cm.homeScreen = home;
        }
    }

    @Test
    public void monthViewMenuPickIsNotUndoneWhenTheMenuCloses() throws Exception {
        onCalendarTab(tabs -> {
            // A menu pick on the month view must open a FormBase that stays current after the menu
            // closes.
            Emulator.menuCommand(Commands.newScreen);
            assertTrue(Z7Socrates.getCurrent() instanceof FormBase);
            // Cancels the new form so it is not left open for later tests.
            cm.commandAction(Commands.cancel, Z7Socrates.getCurrent());
        });
    }

    @Test
    public void backLeavesMonthViewForMailTab() throws Exception {
        onCalendarTab(tabs -> {
            Emulator.menuCommand(Commands.back);
            // Back must make the mail entry the host's current one.
            assertSame(tabs.getHost(account.accountId), tabs.getHost());
        });
    }

    /** Another phone on the account, speaking the client's packet protocol through the project's codec. */
    private static final class Device implements AutoCloseable {
        /**
         * Each Device is its own socket session on the relay's port, apart from the client under
         * test.
         */
        private final Socket socket = new Socket("127.0.0.1", relay.getPort());
        private final DataInputStream in = new DataInputStream(socket.getInputStream());
        private final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        private byte[] key;

        Device(String email, String password) throws IOException {
            // A 20 s read timeout makes a missing answer fail the test instead of hanging it.
            socket.setSoTimeout(20000);
            ConnectorSettings login = new ConnectorSettings();
            login.put(ConnectionManager.K_EMAIL, email);
            login.put(ConnectionManager.K_PASSWORD, password);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            StreamCodec.writeObject(new DataOutputStream(b), login);
            // Logs in with a session packet holding e-mail and password, and keeps the key from
            // the answer to decrypt later packets.
            write(ConnectionManager.SESSION, b.toByteArray());
            Object answer = StreamCodec.readObject(new DataInputStream(read(ConnectionManager.SESSION)));
            key = ((ConnectorSettings) answer).getBytes(ConnectionManager.K_KEY);
        }

        private void write(short service, byte[] body) throws IOException {
            // Each packet is the magic short, the header and then the body; the header's fourth
            // field is 10 for service 0 and 2 for any other service.
            out.writeShort(PacketHeader.MAGIC);
            new PacketHeader((byte) 0, (byte) 1, service, (short) (service == 0 ? 10 : 2), 1, 0, (byte) 0, (byte) 1,
                    body.length).writeTo(out);
            out.write(body);
            out.flush();
        }

        /** The next packet of the service the relay sends, decrypted. */
        private InputStream read(short service) throws IOException {
            // Reads packets in a loop and skips those of other services. Each packet is a magic
            // short, a 23-byte header and a body of the header's length. Only the wanted body is
            // returned, through DecryptInputStream when its flags carry ENCRYPTED.
            for (byte[] head = new byte[23];;) {
                in.readShort();
                in.readFully(head);
                PacketHeader h = new PacketHeader(head, 0);
                byte[] body = new byte[h.getBodyLength()];
                in.readFully(body);
                if (h.getService() == service) {
                    InputStream plain = new ByteArrayInputStream(body);
                    return (h.getFlags() & ConnectionManager.ENCRYPTED) == 0 ? plain : new DecryptInputStream(key, plain);
                }
            }
        }

        /** Sends a calendar sync package of the type, with the change if any. */
        void send(int type, ItemChange change) throws IOException {
            // event sends type 8 without a change to ask for the calendar, and the tests send type
            // 2 with a change to edit an event.
            SyncPackage pkg = new SyncPackage(null, (short) type, 3, 0);
            if (change != null) pkg.addItem(change);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            pkg.writeTo(b);
            write((short) 257, b.toByteArray());
        }

        /** Asks for the calendar and returns the event of the subject that the relay sends. */
        ItemChange event(String subject) throws IOException {
            send(8, null);
            SyncPackage got = new SyncPackage(null, (short) 0, 0, 0);
            // Only the first calendar packet that comes back is searched; if the subject is not in
            // it, the result is null.
            got.read(read((short) 257));
            for (int i = 0; i < got.getItems().size(); i++) {
                ItemChange c = (ItemChange) got.getItems().get(i);
                if (subject.equals(c.getData().getString(1055745, null))) return c;
            }
            return null;
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    /** The note's text once the screen that shows it is current, as the user sees it before pressing OK. */
    private static String alertText() throws Exception {
        // Waits until the emulator reports an alert actually shown by a host, not only current in
        // ScreenBase.
        waitFor(() -> Emulator.shownAlert() != null);
        return Emulator.shownAlert().text;
    }

    @Test
    public void anotherPhonesEditsReachTheShownDayListAndEvent() throws Exception {
        // A folder sync brings in the relay's events; the wait ends once today's event has its
        // sync map item.
        account.getServiceItem(257).requestFolderSync();
        waitFor(() -> synced(find(0, "Fika")));
        try (Device other = new Device("cal@example.se", "hemligt3")) {
            // the other phone is sent the account's events though this one holds them already
            ItemChange fika = other.event("Fika");
            onCalendarTab(tabs -> {
                act(Commands.viewDay, cm, AgendaScreen.class);
                // Operation 2 with a new subject must reach the shown day list as the selected
                // event's subject.
                fika.setOperation(2);
                fika.getData().put(1055745, "Fika ute");
                other.send(2, fika);
                waitFor(() -> "Fika ute".equals(((AgendaScreen) screen(AgendaScreen.class)).getSelectedEvent().getString(1055745, null)));
                // With the event's details open, the next rename must close them with a note and
                // return to the day list.
                act(Commands.openScreen, screen(AgendaScreen.class), MessageHeaderForm.class);
                fika.getData().put(1055745, "Fika inne");
                other.send(2, fika);
                assertEquals("En h\u00e4ndelseuppdatering har mottagits. Du \u00e5terg\u00e5r automatiskt till dagordningen.", alertText());
                Emulator.command(Commands.ok);
                Displayable list = screen(AgendaScreen.class);
                assertEquals("Fika inne", ((AgendaScreen) list).getSelectedEvent().getString(1055745, null));
                act(Commands.openScreen, list, MessageHeaderForm.class);
                // Operation 3 sent over the open details must give the removal note asserted next.
                fika.setOperation(3);
                other.send(2, fika);
                assertEquals("Den h\u00e4r h\u00e4ndelsen har tagits bort fr\u00e5n en annan enhet. Du \u00e5terg\u00e5r automatiskt till dagordningen.", alertText());
                Emulator.command(Commands.ok);
            });
        }
        // After the removal, no event with the last subject is left on today.
        assertNull(find(0, "Fika inne"));
    }

    @Test
    public void anotherPhonesRenameReachesTheDayListAfterTypingInAnEventForm() throws Exception {
        store.addAppt(event("Tentamen", 13, 8));
        waitFor(() -> relay.eventSubjects("cal@example.se").contains("Tentamen"));
        try (Device other = new Device("cal@example.se", "hemligt3")) {
            ItemChange exam = other.event("Tentamen");
            onCalendarTab(tabs -> {
                FormBase form = (FormBase) act(Commands.edit, details(13), FormBase.class);
                // Typed through TextFieldItemTest.type rather than setText, so the field's key
                // handling runs before the save.
                TextFieldItemTest.type((TextFieldItem) form.getItem(1001), "Tentamen 2");
                act(Commands.save, form, AgendaScreen.class);
                waitFor(() -> relay.eventSubjects("cal@example.se").contains("Tentamen 2"));
                exam.setOperation(2);
                exam.getData().put(1055745, "Omtenta");
                other.send(2, exam);
                waitFor(() -> "Omtenta".equals(((AgendaScreen) screen(AgendaScreen.class)).getSelectedEvent().getString(1055745, null)));
            });
        }
    }

    @Test
    public void aChangeWhileRedigeraOpensTheFormLeavesTheDayListTakingChanges() throws Exception {
        store.addAppt(event("Prov", 10, 5));
        waitFor(() -> relay.eventSubjects("cal@example.se").contains("Prov"));
        // The manager's private loaderThread is read through reflection to tell when it has gone
        // idle.
        java.lang.reflect.Field loader = CalendarManager.class.getDeclaredField("loaderThread");
        loader.setAccessible(true);
        try (Device other = new Device("cal@example.se", "hemligt3")) {
            ItemChange prov = other.event("Prov");
            onCalendarTab(tabs -> {
                MessageHeaderForm shown = details(10);
                Displayable form = act(Commands.edit, shown, FormBase.class);
                Emulator.show(shown); // view 4 stays pushed while the display shows the details, as before it takes the form
                prov.setOperation(2);
                prov.getData().put(1055745, "Prov 2");
                other.send(2, prov);
                // Taken means the renamed event is in the store, no message waits in the manager,
                // and its loader is waiting or finished.
                Callable<Boolean> taken = () -> find(10, "Prov 2") != null && CalendarManager.getPendingMessages(cm).isEmpty()
                        && EnumSet.of(Thread.State.WAITING, Thread.State.TERMINATED).contains(((Thread) loader.get(cm)).getState());
                waitFor(taken);
                Thread.sleep(300); // the change is queued just after the store has it
                waitFor(taken);
                Emulator.show(form);
                // Cancel on the form returns to the details and cancel there to the day list; the
                // third rename must then reach that list.
                act(Commands.cancel, act(Commands.cancel, form, MessageHeaderForm.class), AgendaScreen.class);
                prov.getData().put(1055745, "Prov 3");
                other.send(2, prov);
                waitFor(() -> "Prov 3".equals(((AgendaScreen) screen(AgendaScreen.class)).getSelectedEvent().getString(1055745, null)));
            });
        }
    }

    @Test
    public void anotherPhonesRenameUnderAFieldsEditorOnTheEditFormGivesTheNoteAndTheDayList() throws Exception {
        store.addAppt(event("Kurs", 11, 9));
        waitFor(() -> relay.eventSubjects("cal@example.se").contains("Kurs"));
        try (Device other = new Device("cal@example.se", "hemligt3")) {
            ItemChange kurs = other.event("Kurs");
            onCalendarTab(tabs -> {
                FormBase form = (FormBase) act(Commands.edit, details(11), FormBase.class);
                ((TextFieldItem) form.getItem(1001)).edit();
                screen(javax.microedition.lcdui.TextBox.class);
                kurs.setOperation(2);
                kurs.getData().put(1055745, "Kurs 2");
                other.send(2, kurs);
                assertEquals("En h\u00e4ndelseuppdatering har mottagits. Du \u00e5terg\u00e5r automatiskt till dagordningen.", alertText());
                Emulator.command(Commands.ok);
                assertEquals("Kurs 2", ((AgendaScreen) screen(AgendaScreen.class)).getSelectedEvent().getString(1055745, null));
                Thread.sleep(300); // the closed editor does not come back over it
                Emulator.settle();
                assertTrue(Z7Socrates.getCurrent() instanceof AgendaScreen);
            });
        }
    }

    @Test
    public void eventCreatedOnPhoneReachesRelayWithContent() throws Exception {
        store.addAppt(event("Fris\u00f6r", 13, 15));
        waitFor(() -> relay.eventSubjects("cal@example.se").contains("Fris\u00f6r"));
    }

    @Test
    public void attendeesOfMeeting() throws Exception {
        // Two attendee entries, only the second named, and a total of 5 under 1055762; the list
        // must say that only the first 2 of the 5 are shown.
        Message m = event("Planering", 5, 10);
        ObjectSet people = new ObjectSet();
        people.add(new ConnectorSettings());
        people.add(new ConnectorSettings());
        ((ConnectorSettings) people.elementAt(1)).put(1, "Bo");
        ConnectorSettings total = new ConnectorSettings();
        total.put(1, new Integer(5));
        m.put(1055761, people);
        m.put(1055762, total);
        store.addAppt(m);
        MessageHeaderForm form = details(5);
        FormBase list = (FormBase) act(Commands.attendees, form, FormBase.class);
        assertEquals("F\u00f6rsta 2 av 5 personer som visas.", list.getItem(0).text);
        ChoiceItem2 names = (ChoiceItem2) list.getItem(1009);
        // Index 1 selects the second entry, the one given a name.
        names.setSelectedIndex(1);
        assertEquals("Bo", names.getValue());
    }

    @Test
    public void createEditDeleteEvent() throws Exception {
        // Fields 1002 and 1003 get 10:00 and 11:00 on day 2 before the subject is set and the form
        // saved.
        FormBase form = (FormBase) act(Commands.newScreen, cm, FormBase.class);
        ((TextFieldItem) form.getItem(1002)).setDate(at(2, 10));
        ((TextFieldItem) form.getItem(1003)).setDate(at(2, 11));
        save(form, "Tandl\u00e4kare");
        assertEquals("Tandl\u00e4kare", subjectOn(2));
        form = (FormBase) act(Commands.edit, details(2), FormBase.class);
        save(form, "Optiker");
        // The edit must replace the event, so day 2 still holds exactly one.
        assertEquals(1, day(2).size());
        assertEquals("Optiker", subjectOn(2));
        act(Commands.delete, details(2), null);
        Alert question = ScreenBase.getCurrentAlert();
        assertEquals("Vill du ta bort h\u00e4ndelsen Optiker?", question.text);
        // The delete question is answered directly with yes, and the day must then be empty.
        cm.handleDialogResult(Commands.yes, question);
        assertEquals(0, day(2).size());
    }

    @Test
    public void occurrenceVersusSeriesEdit() throws Exception {
        Message series = dailySeries("Stand-up", 6, 9, 9);
        store.addAppt(series);
        waitFor(() -> synced(find(7, "Stand-up"))); // its edit is saved once the store has taken the add
        // Editing an occurrence first asks a question. ok on it leads to a form whose save changes
        // only that day, giving the Stand-up;Demo;Stand-up order checked next.
        act(Commands.edit, details(7), null);
        cm.handleDialogResult(Commands.ok, ScreenBase.getCurrentAlert());
        save((FormBase) screen(FormBase.class), "Demo");
        assertEquals("Stand-up;Demo;Stand-up", subjectOn(6) + ";" + subjectOn(7) + ";" + subjectOn(8));
        Message first = (Message) day(6).elementAt(0);
        // Updating the first day's event must carry its 1055748 value to the day 8 occurrence as
        // well.
        first.put(1055748, "Rum 3");
        assertEquals(Result.OK, store.updateAppt(first, true));
        assertEquals("Rum 3", ((Message) day(8).elementAt(0)).getString(1055748, null));
    }

    /** Opens the meeting request mail of the subject in a viewer and gives the answer. */
    private static void answer(String subject, Command c) throws Exception {
        // A mail folder sync brings the meeting request; folder 1 is searched by subject for about
        // 20 s, and the header is kept in h[0] for the viewer.
        account.getServiceItem(256).requestFolderSync();
        MailDataStore mail = account.getDataStores().getMailStore();
        MailRecord[] h = new MailRecord[1];
        waitFor(() -> {
            Folder f = (Folder) mail.loadFolders(true).get(1);
            for (int i = 0; f != null && i < f.getMessageCount(); i++)
                if (subject.equals((h[0] = mail.getHeaderById(f.getHeaderIdAt(i))).subject)) return true;
            return false;
        });
        MessageViewer viewer = new MessageViewer();
        assertTrue(viewer.openMessage(h[0], account));
        viewer.commandAction(c, viewer);
    }

    @Test
    public void relaySeriesOccurrenceThenSeriesDeleted() throws Exception {
        String s = "Kv\u00e4llspass";
        answer(s, Commands.accept);
        waitFor(() -> find(9, s) != null && synced(find(10, s)) && find(11, s) != null);
        // Removing one occurrence with false must leave the days before and after it.
        assertEquals(Result.OK, store.removeAppt(find(10, s), false));
        assertTrue(find(9, s) != null && find(10, s) == null && find(11, s) != null);
        // Declining the request must remove the rest of the series.
        answer(s, Commands.notAccept);
        waitFor(() -> find(9, s) == null && find(11, s) == null);
    }

    @Test
    public void syncNowFetchesRelayEvent() throws Exception {
        synchronized (RelayFixture.taskQueue()) { // the check it starts closes the note once sent
            // Holding the task queue's lock while asserting keeps that check from closing the note
            // before it is read.
            act(Commands.syncNow, cm, null);
            assertEquals("V\u00e4nta...", ScreenBase.getCurrentAlert().text);
        }
        waitFor(() -> day(3).size() > 0 && "Styrelsem\u00f6te".equals(subjectOn(3)));
    }

    @Test
    public void inactiveCalendar() {
        // The value 0 under 257 switches the calendar off, and toggling visibility makes the
        // manager draw its disabled notice.
        account.serviceValues.put(257, new Byte((byte) 0));
        cm.onVisibilityChanged(0, false);
        cm.onVisibilityChanged(0, true);
        assertFalse(account.isCalendarEnabled() || cm.isReady(true));
        // every wrapped line of the notice is drawn: the ink spans all of them
        javax.microedition.lcdui.Image shot = Emulator.paint(cm);
        int[] row = new int[shot.getWidth()];
        int top = -1, bottom = -1;
        for (int y = 0; y < shot.getHeight(); y++) {
            shot.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++)
                if ((row[x] & 0xFFFFFF) == 0) bottom = top < 0 ? (top = y) : y;
        }
        TextWrapper text = new TextWrapper("Kalendern \u00e4r inaktiverad.\n\nV\u00e4lj Inst\u00e4llningar om du vill aktivera den.", cm.font);
        // The notice is wrapped at four fifths of the width, and the ink must span at least (lines
        // - 1) font heights: 4 lines at 16 px need 48 px.
        text.setWidth(shot.getWidth() / 5 * 4);
        assertTrue(bottom - top >= (text.getLineCount() - 1) * cm.font.getHeight());
    }

    /** True once the app shows tabs rebuilt since these, with the calendar's. */
    private static boolean calendarTabShownSince(MenuScreen tabs) {
        MenuScreen now = MailApp.getInstance().tabs;
        // The tabs must be a new object that has a calendar host and is the current screen.
        return now != tabs && now.getHost(257) != null && Z7Socrates.getCurrent() == now;
    }

    @Test
    public void switchedOffAndOnFromSettings() throws Exception {
        account.getServiceItem(257).requestFolderSync();
        // the relay's events are in and taken (no item of that sync is still on its way)
        waitFor(() -> synced(first(3)) && synced(first(12)));
        MenuScreen tabs = MailApp.getInstance().tabs;
        // The handler is attached to the connection manager before the service is switched, as
        // both switch tests do.
        account.serviceHandler.attach(null, TaskScheduler.getConnectionManager());
        account.deactivateService((short) 257, true);
        waitFor(() -> !account.isCalendarEnabled());
        account.activateService((short) 257, true);
        waitFor(() -> calendarTabShownSince(tabs));
        // the events are back in the calendar's store, which was dropped when it was switched off
        waitFor(() -> (store = (CalendarStore) account.getDataStores().getDataStore(257)) != null && day(3).size() > 0);
    }

    @Test
    public void switchedOnAfterQuietTimeDroppedTheLinkReachesTheRelay() throws Exception {
        account.serviceHandler.attach(null, TaskScheduler.getConnectionManager());
        account.deactivateService((short) 257, true);
        waitFor(() -> !account.isCalendarEnabled());
        MenuScreen tabs = MailApp.getInstance().tabs;
        // the quiet-time tick, until it finds the link idle since the tick before and drops it
        waitFor(() -> {
            AccountManager.getConnectionAdapter().disconnect(null, true);
            return !AccountManager.getConnectionAdapter().isConnected();
        });
        account.activateService((short) 257, true);
        // the setting waits for the login the new connection makes, the relay takes it and the calendar comes on
        waitFor(() -> calendarTabShownSince(tabs));
    }

    @Test
    public void meetingAcceptReachesOrganizer() throws Exception {
        // The organizer's mail count before the answer, so the accept shows up as exactly one
        // more.
        int before = relay.countMail("org@example.se", 1);
        answer("Planering", Commands.accept);
        waitFor(() -> relay.countMail("org@example.se", 1) == before + 1);
        // the answer leaves the outbox for Skickade, though its event went out with it
        MailDataStore mail = account.getDataStores().getMailStore();
        waitFor(() -> ((Folder) mail.folders.get(2)).getMessageCount() == 0);
        assertTrue(((Folder) mail.folders.get(5)).getMessageCount() > 0);
        assertEquals("Planering", subjectOn(4));
        // The meeting keeps both attendees, and its response status reads 3 after the accept.
        assertEquals(2, ((Message) day(4).elementAt(0)).getList(1055761).size());
        assertEquals(new Integer(3), ((Message) day(4).elementAt(0)).getResponseStatus());
    }

    @Test
    public void offlineChangeReplayedOnReconnect() throws Exception {
        offline(() -> {
            // While offline, the add must show up as one more in the count that
            // RelayFixture.changes reports.
            int before = RelayFixture.changes(account, 257, 1);
            store.addAppt(event("Resa", 10, 7));
            waitFor(() -> RelayFixture.changes(account, 257, 1) == before + 1);
            return true;
        });
        // After reconnecting, the add sent again must be answered, so nothing stays pending.
        waitFor(CalendarJobsTest::settled);
    }

    @Test
    public void purgeDropsEventsOutsideWindow() throws Exception {
        ItemKey[] key = new ItemKey[2];
        // The first add puts its key in slot 0, which is copied to slot 1 before the second add
        // overwrites slot 0. old is yesterday's event and kept is the day 11 one.
        store.addItem(new FolderKey(0), event("Ig\u00e5r", -1, 9), key, new ItemValue[1]);
        key[1] = key[0];
        store.addItem(new FolderKey(0), event("Kvar", 11, 9), key, new ItemValue[1]);
        int old = (Integer) key[1].getNativeId(), kept = (Integer) key[0].getNativeId();
        // A refresh must drop yesterday's event from the store and keep the day 11 one.
        account.requestRefresh();
        waitFor(() -> store.getAppt(old) == null);
        assertEquals("Kvar", store.getAppt(kept).getString(1055745, null));
    }

    @Test
    public void conflictKeepsLocalEdit() throws Exception {
        account.getServiceItem(257).requestFolderSync();
        waitFor(() -> day(12).size() > 0);
        Message ours = (Message) day(12).elementAt(0);
        ours.put(1055745, "Kickoff (flyttad)");
        // While offline the relay renames the event and the phone saves its own edit; after
        // reconnecting, the phone's subject must win on both sides.
        offline(() -> {
            relay.renameEvent("cal@example.se", "Kickoff", "Kickoff (inst\u00e4lld)");
            return store.updateAppt(ours, true) == Result.OK;
        });
        waitFor(() -> relay.eventSubjects("cal@example.se").contains("Kickoff (flyttad)"));
        assertEquals("Kickoff (flyttad)", subjectOn(12));
    }

    /** Sends the calendar's handler a package of the relay's with the change, as the connection hands it on. */
    private static void receive(ItemChange change) throws IOException {
        // Builds a type 2 package with the one change and hands it to the calendar's service item
        // through receiveStream, the path packets from the connection take.
        SyncPackage pkg = new SyncPackage(null, (short) 2, 3, 0);
        pkg.addItem(change);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        pkg.writeTo(b);
        account.getServiceItem(257).receiveStream(new Integer(9000), new ByteArrayInputStream(b.toByteArray()), 2);
    }

    @Test
    public void remoteChangeWithContentIsTakenIntoTheEvent() throws Exception {
        account.getServiceItem(257).requestFolderSync();
        waitFor(() -> synced(find(3, "Styrelsem\u00f6te")));
        Message board = find(3, "Styrelsem\u00f6te");
        PendingChange[] item = new PendingChange[1];
        store.getMapItemByIdentifier(new ContactKey(board.getNativeId(), board.getNativeId().intValue(), (short) 257), item);
        // Reuses the map item's sequence, revision, lcc and mask, and raises the rcc by one, so
        // the change follows the one the store already holds.
        ItemChange change = new ItemChange(item[0].getSequence(), item[0].getRevision(), item[0].getLcc(),
                (short) (item[0].getRcc() + 1), item[0].getMask());
        change.setOperation(5);
        Message moved = new Message(board);
        moved.put(1055745, "Styrelsem\u00f6te i rum 4");
        change.setData(moved);
        receive(change);
        // The store's event must carry the subject from the received content.
        assertEquals("Styrelsem\u00f6te i rum 4", store.getAppt(board.getNativeId().intValue()).getString(1055745, null));
    }

    @Test
    public void localEditOfAnEventFiledInAnotherFolderIsSent() throws Exception {
        // The event arrives through the received-package path; the test then edits it locally, and
        // the edit must reach the relay.
        ItemChange add = new ItemChange(5, 9001, (short) 0, (short) 1, (short) 101);
        add.setOperation(1);
        add.setData(event("Revision", 5, 15));
        receive(add);
        Message revision = find(5, "Revision");
        revision.put(1055745, "Revision klar");
        store.updateAppt(revision, true);
        waitFor(() -> relay.eventSubjects("cal@example.se").contains("Revision klar"));
    }

    @Test
    public void seriesUpdatedAsAWholeToASingleEventWithTheSameTimesKeepsOnlyThatEvent() throws Exception {
        Message series = dailySeries("Kursvecka", 2, 7, 5);
        store.addAppt(series);
        waitFor(() -> synced(find(2, "Kursvecka")));
        Message single = event("Kursvecka", 2, 7);
        // Giving the single event the series' native id makes the update replace the whole series.
        single.setNativeId(find(2, "Kursvecka").getNativeId().intValue());
        try {
            assertEquals(Result.OK, store.updateAppt(single, true));
            assertTrue(find(2, "Kursvecka") != null && find(3, "Kursvecka") == null && find(4, "Kursvecka") == null);
        } finally {
            // Removes anything left on days 2 to 4, so a failed assertion does not leave the
            // series for other tests.
            for (int d = 2; d < 5; d++) if (find(d, "Kursvecka") != null) store.removeAppt(find(d, "Kursvecka"), true);
        }
    }

    @Test
    public void anEditTheStoreCannotSaveIsToldAndKeepsItsForm() throws Exception {
        store.addAppt(event("Bokcirkel", 3, 20));
        waitFor(() -> synced(find(3, "Bokcirkel")));
        MessageHeaderForm details = details(3);
        // Steps through the day's events until the details show this test's event, because other
        // events also fall on day 3.
        while (!"Bokcirkel".equals(details.item.getString(1055745, null)))
            details = (MessageHeaderForm) act(Commands.nextAppointment, details, MessageHeaderForm.class);
        FormBase form = (FormBase) act(Commands.edit, details, FormBase.class);
        // the store loses the event while its form is open
        Integer id = find(3, "Bokcirkel").getNativeId();
        // Deletes the event behind the open form, so the save has nothing in the store to update.
        assertEquals(Result.OK, store.deleteItem(new FolderKey(0), new ContactKey(id, id.intValue(), (short) 257)));
        ((TextFieldItem) form.getItem(1001)).setText("Bokcirkel 2");
        act(Commands.save, form, null);
        assertEquals("Det gick inte att uppdatera den lokala kalendern.", alertText());
        Emulator.command(Commands.ok);
        // After the failure note the form must still be current, so the typed edit is not lost.
        assertSame(form, screen(FormBase.class));
    }
}
