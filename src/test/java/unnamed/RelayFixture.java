package unnamed;

import java.io.File;
import java.nio.file.Files;

import relay.RelayServer;

import com.seven.client.Z7Socrates;

/** Shared setup of the tests that run the client against the relay stand-in. */
final class RelayFixture {
    private RelayFixture() {
    }

    /** Starts a relay on a free port serving the given data file text. */
    static RelayServer start(String data) throws Exception {
        File file = File.createTempFile("relay", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        RelayServer relay = new RelayServer(0, file.getPath());
        relay.start();
        return relay;
    }

    /** The scheduler's task queue: while a test holds its lock, no task starts. */
    static Object taskQueue() throws Exception {
        java.lang.reflect.Field queue = TaskScheduler.class.getDeclaredField("tasks");
        queue.setAccessible(true);
        return queue.get(TaskScheduler.getInstance());
    }

    /** The account's changes of the content in the given states, read under the handler's lock as its writers hold it. */
    static int changes(Account a, int content, int... states) {
        SyncHandler handler = a.getServiceItem(content);
        synchronized (handler) {
            int n = 0;
            for (int state : states) n += handler.getChangeLog().countChangesWithState((short) 0, state);
            return n;
        }
    }

    /** Points the client's host/port settings at the relay. */
    static void point(RelayServer relay) {
        AccountManager.getProperties().put(8, "127.0.0.1");
        AccountManager.getProperties().put(9, String.valueOf(relay.getPort()));
    }

    /** A MailApp whose connection is set up for the relay. */
    static MailApp connect(RelayServer relay) {
        UiFacade.setHandler(new ServiceEventHandler());
        Z7Socrates.midlet = new Z7Socrates();
        ScreenBase.init(Z7Socrates.midlet, null); // one Display, as in the app: its event thread shows and sets commands
        MailApp app = new MailApp(Z7Socrates.midlet);
        app.initConnection(new SocketClient(), new TransportFactory());
        point(relay);
        return app;
    }

    /** A registered, initialized account that logs in with its e-mail address. */
    static Account account(int id, String email, String password) {
        Account a = new Account(email);
        a.accountId = id;
        a.email = a.username = email;
        a.password = password;
        a.serviceHandler = new SettingsStore(a, null);
        AccountManager.getAccountList().register(a);
        a.initialize();
        return a;
    }

    /** Logs the account in and waits while its login is under way. */
    static void login(Account a) throws InterruptedException {
        TaskScheduler.submitLogin(a);
        for (int i = 0; i < 400 && a.accountStatus == 1; i++) Thread.sleep(25);
    }

    /** Stops the scheduler, drops the connection (so its alerts do not reach the next test class) and the relay. */
    static void stop(RelayServer relay) throws Exception {
        TaskScheduler.getInstance().shutdown();
        AccountManager.getConnectionAdapter().disconnect();
        relay.close();
    }
}
