package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;

/**
 * The UI side of service events (messages, closing alerts, account status changes) and the
 * answers to the app's own questions: exit, an account's password, a self-signed certificate.
 */
public final class ServiceEventHandler implements AttachTarget {

    /** 3 while the self-signed certificate question is open. */
    public int state;

    public void showMessage(int type, String text) {
        ScreenBase.showAlert(new Alert(text, type));
    }

    /** Closes the open alerts of the given types. */
    public void closeAlerts(int[] alertTypes) {
        ScreenBase.closeAlerts(alertTypes);
    }

    /** Status 4 asks for the account's password; any other event refreshes the screen. */
    public void handleEvent(Account account, byte status, byte oldStatus) {
        // A status 4 event with no account takes the refresh path, since there is no name or id to
        // ask about.
        if (status == 4 && account != null) {
            ScreenBase.showAccountPrompt(ErrorBuilder.format(
                    "Du m\u00e5ste bekr\u00e4fta l\u00f6senordet f\u00f6r kontot {0}.\nVill du ange ditt l\u00f6senord nu?",
                    new String[] { account.accountName }), account.accountId, null);
        } else {
            ScreenBase.refreshDisplay();
            UiFacade.repaintCurrent();
        }
    }

    public void handleDialogResult(Command command, Alert alert) {
        alert.dismiss();
        // Any command other than OK, including a dismissal, counts as no.
        boolean ok = command == alert.okCommand;
        // The state is reset before acting, so a later dialog is not taken as the certificate
        // answer. Yes retries the login with the stored password.
        if (state == 3) {
            state = 0;
            Account account = (Account) alert.getPayload();
            if (ok)
                AccountManager.getLoginTask().start(account, account.password);
            else
                UiFacade.showCertificateDismissed(account);
        } else if (alert.type == 1) {
            if (ok)
                AccountManager.shutdown(false, true);
        } else if (ok && alert.getPayload() instanceof Integer) {
            Account account = AccountManager.getAccountList().findAccount(((Integer) alert.getPayload()).intValue());
            if (account != null)
                Z7Socrates.show(new ConnectorSetupScreen(account.address, account));
        }
    }
}
