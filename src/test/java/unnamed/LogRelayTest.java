/*
 * Logs one account in against a relay started through RelayFixture and checks the relay's download
 * of the client log. With setting 8 allowed, the relay receives the whole log, and the size it
 * listed matches the bytes it got. With setting 8 forbidden, fetchLog returns null.
 * Logger.instance is swapped for a LogQueue before login, so the lines the test writes are what
 * the relay fetches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

/** The relay downloads the client log through the LogRelay the connection setup registers. */
public class LogRelayTest {
    private static RelayServer relay;
    private static Account eva;

    @BeforeClass
    public static void up() throws Exception {
        Emulator.start();
        relay = RelayFixture.start("account eva@example.se hemligt3 Eva\n");
        RelayFixture.connect(relay);
        Logger.instance = new LogQueue();
        eva = RelayFixture.account(42, "eva@example.se", "hemligt3");
        TaskScheduler.submitLogin(eva);
        // Polls for up to 400 × 25 ms = 10 s for account status 3. On a timeout the loop ends
        // quietly, and the tests then fail on their own asserts.
        for (int i = 0; i < 400 && eva.accountStatus != 3; i++) Thread.sleep(25);
    }

    @AfterClass
    public static void down() throws Exception {
        RelayFixture.stop(relay);
    }

    private static void allowLog(Boolean allowed) {
        // The flag goes in as setting 8 of the account's service handler. The false argument is
        // passed the same way in every call in these tests.
        eva.serviceHandler.setValue(new DateRequest((short) 0, 0, 8, allowed), false);
    }

    @Test
    public void relayDownloadsWholeLogInChunks() throws Exception {
        allowLog(BoolValues.TRUE);
        // multi-byte text: a size counted in characters would stop the download before the last line
        for (int i = 0; i < 40; i++) Logger.warn("loggrad " + i + " \u00e5\u00e4\u00f6\u00e5\u00e4\u00f6\u00e5\u00e4\u00f6\u00e5");
        int[] listed = new int[1];
        byte[] log = relay.fetchLog("eva@example.se", listed);
        // Forty lines, each holding ten two-byte characters, take the log well past 512 bytes.
        assertTrue(log.length > 512);
        // The size the relay listed has to equal the bytes received; a size counted in characters
        // would come out smaller.
        assertEquals(listed[0], log.length);
        // The first three bytes are skipped before the rest is decoded as UTF-8 and checked for
        // the header, the account line and the last log line.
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
