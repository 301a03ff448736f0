package unnamed;

/**
 * The login flow of the account setup: starts a login for new connector settings or for an
 * existing account, and tells the setup screen how its provisioning requests ended (sub-codes of
 * ResultListener.handleAlert: 2 URL checked, 3 mail sent, 4 incoming server needed, 5 failed
 * with a message shown, 6 certificate problem). A successful login lists a new account and announces it, or
 * brings a logged-in-again account's tabs back.
 */
public final class LoginTask {
    /** Relay refusal codes that ask the setup for more. */
    static final byte NEEDS_SERVER = 4, BAD_CERTIFICATE = 6;

    public Account account;
    private ResultListener listener;

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public int start(ConnectorSettings connector) {
        // Cleared so that a login result is not matched to an account from an earlier
        // start(Account, String).
        account = null;
        Task task = new Task(10);
        task.setParam(1, connector);
        task.setRetryMode(2);
        task.setListener(TaskScheduler.getConnectionManager());
        TaskScheduler.getInstance().submit(task);
        return task.getResultCode();
    }

    public int start(Account account, String password) {
        this.account = account;
        account.password = password;
        // The password is set on the account before the login is submitted.
        account.loggingIn = true;
        return TaskScheduler.submitLogin(account);
    }

    /**
     * The account a connector login made: named and branded from the connector and the answer, listed, given the
     * answer's services (so its own login's advertisement finds none new and shows no tabs over the announcement),
     * logged in under its own id, then announced (MailApp's "account added" screen, kept until the user chooses).
     */
    private static void addAccount(ConnectorSettings c) {
        Account a = new Account(c.getString(11, ""));
        // The mail address falls back from K_EMAIL to key 1052676, then key 20, then "". The
        // username falls back to that address.
        a.email = c.getString(ConnectionManager.K_EMAIL, c.getString(1052676, c.getString(20, "")));
        a.username = c.getString(1052685, c.getString(20, a.email));
        a.password = c.getString(1052679, c.getString(ConnectionManager.K_PASSWORD, ""));
        a.language = c.getString(49, null);
        a.accountType = c.getInt(50, 1);
        // Registered first, then given its service handler and initialized, before services and
        // login.
        AccountManager.getAccountList().register(a);
        a.initServiceHandler();
        a.initialize();
        if (c.getList(ConnectionManager.K_SERVICES) != null) {
            a.processServiceAdvertisement(c.getList(ConnectionManager.K_SERVICES));
        }
        // Submitted only after the services are processed, so its own advertisement brings nothing
        // new.
        TaskScheduler.submitLogin(a);
        // The progress alert closes before the "account added" screen appears.
        ScreenBase.closeAlerts(new int[] { 256 });
        ((MailApp) AccountManager.getInstance()).showAccountAdded(a);
    }

    /**
     * A request that failed: the message says why and its progress under it closes (text when the task has no error).
     * A step shows its progress on the event thread after it submits its task, so this runs there too, after it.
     */
    static void showFailure(Task task, String text) {
        // The message is built on the calling thread, and only its display moves to the event
        // thread.
        final String message = task.getError() != null ? ErrorBuilder.format(task.getError(), null) : text;
        ScreenBase.onEventThread(new Runnable() {
            public void run() {
                ScreenBase.showMessage(message, 4096, null);
                ScreenBase.closeAlerts(new int[] { 256 });
            }
        });
    }

    /** A step sets this listener and shows its progress on the event thread after it submits its task: the outcome follows them there. */
    void onTaskFinished(final Task task, final Result result) {
        ScreenBase.onEventThread(new Runnable() {
            public void run() {
                finished(task, result);
            }
        });
    }

    private void finished(Task task, Result result) {
        // Read once, so a concurrent setListener cannot switch listeners within one result.
        ResultListener l = listener;
        if (l == null) {
            return;
        }
        boolean ok = Result.isSuccess(result);
        switch (task.getType()) {
            case 26: // VALIDATE_URL
                l.handleAlert(2, ok);
                break;
            case 25: // SEND_MARKETING_MAIL
                if (ok) {
                    l.handleAlert(3, true);
                } else {
                    // A failed send reports through the message only. The setup gets no
                    // handleAlert.
                    showFailure(task, ErrorCode.DISCONNECTED.text);
                }
                break;
            case 10: { // LOGIN
                Object answer = task.getParam(10007);
                if (ok) {
                    // The answer's entries overwrite the entered connector values under the same
                    // keys before the account is built from them.
                    if (task.getParam(1) instanceof ConnectorSettings && answer instanceof ConnectorSettings) {
                        ConnectorSettings connector = (ConnectorSettings) task.getParam(1);
                        ConnectorSettings bag = (ConnectorSettings) answer;
                        for (int i = 0; i < bag.size(); i++) {
                            connector.put(bag.keyAt(i), bag.valueAt(i));
                        }
                        addAccount(connector);
                    } else if (account != null && task.getParam(1) == account) {
                        ScreenBase.closeAlerts(new int[] { 256 });
                        AccountManager.getInstance().showMainTabs(account, false);
                    }
                } else {
                    byte reason = Result.getTransportCode(result);
                    // Refusal codes 4 and 6 go to the setup unchanged as its sub-codes. Every
                    // other failure shows a message and sends sub-code 5.
                    if (reason == NEEDS_SERVER || reason == BAD_CERTIFICATE) {
                        l.handleAlert(reason, false);
                    } else {
                        showFailure(task, "Inloggningen misslyckades.");
                        l.handleAlert(5, false);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
