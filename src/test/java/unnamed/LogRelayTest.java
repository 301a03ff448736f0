package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

import com.seven.client.Z7Socrates;

/** The relay downloads the client log through the LogRelay the connection setup registers. */
public class LogRelayTest {
    private static RelayServer relay;
    private static Account eva;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        File data = File.createTempFile("relay", ".txt");
        data.deleteOnExit();
        FileWriter w = new FileWriter(data);
        w.write("account eva@example.se hemligt3 Eva\n");
        w.close();
        relay = new RelayServer(0, data.getPath());
        relay.start();
        UiFacade.setHandler(new ServiceEventHandler());
        Z7Socrates.midlet = new Z7Socrates();
        new MailApp(Z7Socrates.midlet).initConnection(new SocketClient(), new TransportFactory());
        AccountManager.getProperties().put(8, "127.0.0.1");
        AccountManager.getProperties().put(9, String.valueOf(relay.getPort()));
        Logger.instance = new LogQueue();
        eva = new Account("eva@example.se");
        eva.accountId = 42;
        eva.email = eva.username = "eva@example.se";
        eva.password = "hemligt3";
        eva.serviceHandler = new SettingsStore(eva, null);
        AccountManager.getAccountList().register(eva);
        eva.initialize();
        TaskScheduler.submitLogin(eva);
        for (int i = 0; i < 400 && eva.accountStatus != 3; i++) Thread.sleep(25);
    }

    @AfterClass
    public static void down() throws Exception {
        TaskScheduler.getInstance().shutdown();
        AccountManager.getConnectionAdapter().disconnect();
        relay.close();
    }

    private static void allowLog(Boolean allowed) {
        eva.serviceHandler.setValue(new DateRequest((short) 0, 0, 8, allowed), false);
    }

    @Test
    public void relayDownloadsWholeLogInChunks() throws Exception {
        allowLog(BoolValues.TRUE);
        // multi-byte text: a size counted in characters would stop the download before the last line
        for (int i = 0; i < 40; i++) Logger.warn("loggrad " + i + " \u00e5\u00e4\u00f6\u00e5\u00e4\u00f6\u00e5\u00e4\u00f6\u00e5");
        int[] listed = new int[1];
        byte[] log = relay.fetchLog("eva@example.se", listed);
        assertTrue(log.length > 512);
        assertEquals(listed[0], log.length);
        String text = new String(log, 3, log.length - 3, "UTF-8");
        assertTrue(text.startsWith("7TP:"));
        assertTrue(text.indexOf("email:eva@example.se") > 0 && text.indexOf("loggrad 39 \u00e5\u00e4\u00f6") > 0);
    }

    @Test
    public void logIsNotListedWhenSettingForbidsIt() throws Exception {
        allowLog(BoolValues.FALSE);
        assertNull(relay.fetchLog("eva@example.se", new int[1]));
    }
}
