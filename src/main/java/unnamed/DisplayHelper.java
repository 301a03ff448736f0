package unnamed;

/** Texts and marks for the account screens, and the help page. */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    /** Caption of the connector picker. */
    public static String getDefaultTitle() {
        return "V\u00e4lj e-postkonto";
    }

    /** Caption of a connector's sub-connector page: the connector's server selection text. */
    public static String getTitleText(String connector) {
        return ResourceStrings.lookupOrDefault("credentials_page.server_selection_text", connector, getDefaultTitle());
    }

    /** Shows the help text of the topic over the current screen. */
    public static void openHelp(String topic) {
        BaseScreen.showText("Hj\u00e4lp", ResourceStrings.getText(topic), ScreenBase.behindMenu(ScreenBase.display.getCurrent()));
    }

    /**
     * Gives an account with the generic provider icon the lowest mark (1..15) that no other such account in the
     * list uses; the mark is drawn over the generic icon so the accounts can be told apart.
     */
    public static void ensureIcon(ObjectSet accounts, Account account) {
        int generic = ResourceStrings.iconId("generic_isp.png");
        int used = 0;
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            // The account itself is skipped so its current mark can be taken again.
            if (a != account && ResourceStrings.iconId(a.language) == generic) {
                // Bit n of used is set when mark n is taken; marks stay within 1..15.
                used |= 1 << a.pendingAction;
            }
        }
        // When all 15 marks are taken the account keeps the mark it had.
        for (byte mark = 1; mark < 16; mark++) {
            if ((used & (1 << mark)) == 0) {
                account.pendingAction = mark;
                return;
            }
        }
    }
}
