/*
 * Listens for incoming SMS on a port and, for each message, submits a check-for-updates task for
 * every account. start opens the connection and runs this object on a new thread whose loop blocks
 * in receive. stop clears the connection field before closing the connection, which ends the loop.
 * When close makes receive throw, the thread then ends without logging a failure.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

/**
 * Listens for push messages on sms://:port; each message received starts a mail check of every
 * account.
 */
class SmsTrigger implements Runnable {

    protected final int port;

    protected Connection connection;

    SmsTrigger(AccountManager context, int port) {
        this.port = port;
    }

    protected String url() {
        return "sms://:" + port;
    }

    /** Waits for the next push message. */
    protected void receive() throws IOException {
        ((MessageConnection) connection).receive();
    }

    void start() {
        try {
            connection = Connector.open(url());
            new Thread(this).start();
        } catch (IOException e) {
            Logger.error("SDCC Trigger listener not started on " + url(), e);
        }
    }

    void stop() {
        Connection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    public void run() {
        while (connection != null) {
            try {
                receive();
            } catch (IOException e) {
                // A null connection here means stop closed it, so the failure is expected and is
                // neither logged nor repeated.
                if (connection != null) {
                    Logger.warn("SDCC Trigger receive failed: " + e);
                    stop();
                }
                return;
            }
            Logger.notice("SDCC Push trigger received on " + url());
            ElementArray accounts = AccountManager.getAccountList().getAccounts().copyElements();
            while (accounts.hasNext())
                TaskScheduler.submitCheckForUpdates((Account) accounts.next(), null);
        }
    }
}
