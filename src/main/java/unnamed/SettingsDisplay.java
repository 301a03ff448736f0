/*
 * Drives a three-state settings screen. State 0 lists the user's accounts under a status row,
 * state 1 lists the supplied connectors filtered by the current mode, and state 2 offers a choice
 * among one connector's sub-connectors. initState rebuilds the items for the current state.
 * commandAction, onResult and handleDialogResult move between states, open setup or account
 * screens, or start background tasks. Row positions carry meaning: in state 0, rows 0 and 1 are
 * the status line and a spacer, so account k sits at row k+2; in mode 1 of state 1, a heading
 * occupies row 0. The fields state, mode, selectedConnector and savedIndex are shared by these
 * handlers and must be set before initState or the SELECT path reads them.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SettingsDisplay extends FormBase implements AttachTarget, ResultCallback, CommandListener {
    /**
     * Connector settings shown in state 1; the no-argument constructor leaves this null.
     */
    private ObjectSet accounts;
    /**
     * Set by showSubConnectors and read when SELECT is handled in state 2.
     */
    private ConnectorSettings selectedConnector;
    /**
     * Only connectors whose key 39 equals this value are listed. It starts at 1, "Fler alternativ"
     * raises it and Back lowers it.
     */
    private int mode = 1;
    /**
     * 0 is the account list, 1 the connector list and 2 the sub-connector choice; initState logs
     * any other value and builds nothing.
     */
    int state = 0;
    /**
     * Number of connectors shown for the current mode; buildMainList compares it with the full
     * list size to decide whether "Fler alternativ" is needed.
     */
    private int itemCount;
    /**
     * Selected row in state 0, saved before commands and clicks and restored by setMenuState when
     * initState rebuilds.
     */
    private int savedIndex = 0;
    /**
     * True when the only account reports isSettingEnabled; it hides the add-account row.
     */
    private boolean exclusiveAccount = false;
    private final Command backCommand = new Command("Bakåt", 2, 1);
    /**
     * Opens on the account list (state 0).
     */
    public SettingsDisplay() {
        this(0, null);
    }

    /**
     * Opens on the connector list (state 1) for the given connectors.
     */
    public SettingsDisplay(ObjectSet accounts) {
        this(1, accounts);
    }

    /**
     * The command listener is set before initState, so commands added while the items are built
     * are routed to commandAction.
     */
    private SettingsDisplay(int state, ObjectSet accounts) {
        super(Z7Socrates.getCurrent());
        this.state = state;
        this.accounts = accounts;
        ((ScreenBase) this).setCommandListener(this);
        initState();
    }

    /**
     * Rebuilds the state 1 list. Connector rows start at index 1 in mode 1, below the heading, and
     * at index 0 otherwise; findSelectedConnector relies on the same offset.
     */
    private void buildMainList() {

        ((FormBase) this).clearItems();
        resetCommands();
        int index = 0;
        if(mode == 1) {
            SettingsDisplay self = this;
            addItem(0, new TextItem(nextId(true), null, "Hämta e-post från:", -1));
            ++index;
        }

        // Reset on each rebuild so the "Fler alternativ" test counts only this mode's rows.
        itemCount = 0;
        ElementArray elements = this.accounts.copyElements();

        while(elements.hasNext()){
            final ConnectorSettings settings = (ConnectorSettings) elements.next();
            // A connector without key 39 reads as -1 and is never shown, since mode starts at 1.
            if (mode == settings.getInt(39, -1)) {
                String language = null;
                ++itemCount;

                // For connection types 0 and 3 with no key 49, "work" is used for the icon lookup.
                if (settings.getInt(10, 1) == 0 || settings.getInt(10, 1) == 3) {
                    if (settings.getString(49, null) == null) {
                        language = "work";
                    } else {
                        language = settings.getString(49, null);
                    }
                } else {
                    language = settings.getString(49, null);
                }

                final String accountName = settings.getString(11, null);

                int iconId;
                // An unknown icon name (-1) and the generic icon both end up as the generic icon
                // combined with a fixed constant.
                if ((iconId = ResourceStrings.iconId(language)) == -1 || iconId == ResourceStrings.iconId("generic_isp.png")) {
                    iconId = 983040 | ResourceStrings.iconId("generic_isp.png");
                }

                SettingsDisplay self = this;
                FormItem item;
                (item = new TextItem(self.nextId(true), null, accountName, iconId)).cookie = settings;
                item.addCommand(Commands.SELECT);
                item.setListener(this);
                addItem(index, item);
                ++index;
            }

        }

        // "Fler alternativ" only appears in mode 1 when some connectors were left out of this
        // mode. It is inserted right after the last connector row and is the last item, which
        // handleNavigation relies on.
        if (this.accounts.size() > itemCount && mode == 1) {
            int iconId = ResourceStrings.iconId("boxes.png");
            SettingsDisplay self = this;
            TextItem moreItem;
            (moreItem = new TextItem(self.nextId(true), null, "Fler alternativ", iconId)).setListener(this);
            addItem(index, moreItem);
        }

        // Exit is offered only when no accounts exist and the list is at mode 1 or below;
        // otherwise Back steps out.
        addCommand((( AccountManager.getAccountList().count() <= 0) && mode <= 1) ? Commands.exit : Commands.back);

    }

    /**
     * Switches to state 2 and records parent so the SELECT handler can build the chosen
     * configuration. The heading uses the parent's key 49 name, defaulting to "work".
     */
    private void showSubConnectors(final ConnectorSettings parent) {

        resetCommands();
        this.selectedConnector = parent;
        this.state = 2;
        Logger.notice("Subconnector selection " + parent);
        ((FormBase) this).clearItems();

        if (parent.getString(49, null) != null) {
            setHeading(DisplayHelper.getTitleText(parent.getString(49, null)));
        } else {
            setHeading(DisplayHelper.getTitleText("work"));
        }

        ((ScreenBase) this).setTitle(parent.getString(11, null));
        // This path is reached only when key 63 is present, as checked by commandAction.
        final ObjectSet subSettings = parent.getList(63);
        final ElementArray elements = subSettings.copyElements();
        // One extra slot holds the trailing "Övrigt" choice. For example, two sub-connectors give
        // three entries, and index 2 is "Övrigt".
        final String[] itemLabels = new String[subSettings.size() + 1];
        final boolean[] itemChecks = new boolean[subSettings.size() + 1];
        int i = 0;

        while(elements.hasNext()){
            final ConnectorSettings settings;
            if ((settings = (ConnectorSettings) elements.next()).getString(11, null).equals("Work")) {
                itemLabels[i] = "Microsoft Exchange";
            } else {
                itemLabels[i] = settings.getString(11, null);
            }

            // Only the first sub-connector starts checked.
            itemChecks[i] = (i == 0);
            ++i;
        }

        itemLabels[itemLabels.length - 1] = "Övrigt";
        itemChecks[itemChecks.length - 1] = false;
        SettingsDisplay self = this;
        ChoiceItem2 choiceItem;
        (choiceItem = new ChoiceItem2(itemLabels, itemChecks, self.nextId(true), 3)).setListener(this);
        self.addItem(0, choiceItem);
        self.resetCommands();
        ((ScreenBase) self).addCommand(Commands.SELECT);
        self.addCommand(Commands.back);
        ((ScreenBase) self).setLayout(3, 2);

    }

    /**
     * Status 2 shows the connected text. Otherwise the network state's reason selects a paused,
     * quiet-time, inactive or last-connected message, with dates filled in through ErrorBuilder
     * placeholders.
     */
    private static String getStatusText() {
        final String text;
        if (AccountManager.getNetworkState().getStatus() == 2) {
            text = "Ansluten";
        } else {
            final String[] args = new String[1];
            switch (AccountManager.getNetworkState().getReason()) {
                case 0: {
                    final Date paused = new Date(QuietState.getLastConnectedTime());
                    args[0] = DateFormatter.getInstance().formatShortDate(paused) + " " + DateFormatter.getInstance().formatTime(paused, false);
                    text = ErrorBuilder.format("Pausad sedan: {0}", args);
                    break;
                }
                case 1:
                    text = "Tyst tid: låg batterinivå";
                    break;
                case 2:
                    text = "Tyst tid: roaming";
                    break;
                case 3: {
                    final Date date = QuietState.getQuietUntil();
                    args[0] = DateFormatter.getInstance().formatDate(date) + " " + DateFormatter.getInstance().formatTime(date, false);
                    text = ErrorBuilder.format("Tyst tid till {0}", args);
                    break;
                }
                case 4: {
                    final Date date2 = QuietState.getQuietUntil();
                    args[0] = DateFormatter.getInstance().formatTime(date2, false);
                    text = ErrorBuilder.format("Tyst tid till {0}", args);
                    break;
                }
                case 5:
                    text = "Inaktiv";
                    break;
                // If spansDays reports false for now and the last connection, only the time is
                // shown; otherwise the short date and time are shown.
                default: {
                    Date lastConnected = new Date(QuietState.getLastConnectedTime());
                    final Date today = new Date(System.currentTimeMillis());
                    args[0] =
                            !Validator.spansDays(today, lastConnected, Validator.getTimeZone())
                                    ? DateFormatter.getInstance().formatTime(lastConnected, false)
                                    : DateFormatter.getInstance().formatShortDate(lastConnected) + " " + DateFormatter.getInstance().formatTime(lastConnected, false);
                    text = ErrorBuilder.format("Senast ansluten: {0}", args);
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Acts only in state 0. It adds a fresh status row and updates the icon of each account row
     * i+2, assuming the row layout built by initState.
     */
    public final synchronized void refreshItems() {
        if (this.state != 0) {
            return;
        }
        final byte status = AccountManager.getNetworkState().getStatus();
        final String statusText = getStatusText();
        SettingsDisplay self = this;
        FormItem statusItem;

        statusItem = new TextItem(self.nextId(true), null, statusText, -1, ScreenBase.statusStyle);

        self.addItem(0, statusItem);
        ObjectSet accounts = AccountManager.getAccountList().getAccounts();

        for (int i = 0; i < accounts.size(); ++i) {
            final Account account = (Account) accounts.get(i);
            final TextItem item = (TextItem) ((FormBase) self).getItem(i + 2);

            // When the network status is 3 or 0, each account icon is drawn with connection state
            // 2 instead of the account's own state.
            item.setIcon(DefaultIcons.iconFor(account.accountStatus, status != 3 && status != 0 ? account.connectionState : (byte) 2, account.getSyncState()));

        }

        UiFacade.startHandlerThread();

    }

    /**
     * Rebuilds the screen for the current state. State 0 is built inline; state 1 is delegated to
     * buildMainList.
     */
    public  final synchronized void initState() {
        setHeading(DisplayHelper.getDefaultTitle());
        switch (this.state) {
            case 0: {
                ((ScreenBase) this).setTicker((String) null);
                SettingsDisplay self = this;
                ((FormBase) self).clearItems();
                self.resetCommands();
                final String statusText = getStatusText();
                final byte status = AccountManager.getNetworkState().getStatus();
                FormItem statusItem;
                statusItem = new TextItem(self.nextId(true), null, statusText, -1, ScreenBase.statusStyle);
                self.addItem(0, statusItem);
                self.addItem(1, new FormItem(self.nextId(true)));
                ObjectSet accounts = AccountManager.getAccountList().getAccounts();
                final int count = accounts.size();
                TextItem accountItem;
                Account account;
                int i;
                for (i = 0; i < count; ++i) {
                    if ((account = (Account) accounts.get(i)) != null) {

                        int iconId;
                        // Only accounts that resolve to the generic icon get their pending action
                        // folded into the icon id. ensureIcon is called first when no action is
                        // pending.
                        if ((iconId = ResourceStrings.iconId(account.language)) == ResourceStrings.iconId("generic_isp.png")) {
                            if (account.pendingAction == 0) {
                                DisplayHelper.ensureIcon(accounts, account);
                            }
                            // The pending action goes into bits 16 and up; for example,
                            // pendingAction 1 adds 65536 to the icon id.
                            iconId |= account.pendingAction << 16;
                        }

                        (accountItem = new TextItem(self.nextId(true), null, account.accountName, iconId)).setIcon(DefaultIcons.iconFor(account.accountStatus, status != 3 && status != 0 ? account.connectionState : (byte) 2, account.getSyncState()));
                        accountItem.setListener(self);
                        accountItem.addCommand(Commands.edit);
                        accountItem.addCommand(Commands.deleteAccount);
                        self.addItem(i + 2, accountItem);
                    }
                }
                // i now equals count, so the "add account" row goes right after the last account
                // row.
                // A single exclusive account hides "Lägg till konto". At most three accounts can
                // be added.
                self.exclusiveAccount = (count == 1 && ((Account) accounts.get(0)).isSettingEnabled());
                Logger.notice("Count: " + count + " excl: " + self.exclusiveAccount);
                if (!self.exclusiveAccount && count < 3) {
                    (accountItem = new TextItem(self.nextId(true), null, "Lägg till konto", 1)).setListener(self);
                    self.addItem(i + 2, accountItem);
                }
                self.addCommand(Commands.searchUpdates);
                self.addCommand(Commands.about);
                self.addCommand(Commands.generalSettings);
                self.addCommand(Commands.help);
                // With at least one account, Back leaves the screen; with none, only Exit is
                // offered.
                if (count > 0) {
                    ((ScreenBase) self).addCommand(this.backCommand);
                } else {
                    self.addCommand(Commands.exit);
                }
                // Restores the row that was selected before the last rebuild.
                self.setMenuState(this.savedIndex);
                UiFacade.startHandlerThread();

                return;
            }
            case 1: {
                ((ScreenBase) this).setTicker((String) null);
                this.buildMainList();
                ((ScreenBase) this).setLayout(3, 2);
                return;
            }
            default: {
                Logger.debug("SettingsDisplay.initState: Bad state " + this.state);
                return;
            }
        }
    }

    /**
     * Handles every soft command for all three states. Each branch falls through to
     * startHandlerThread at the end.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.state == 0) {
            // Saved before any state change so a later rebuild of state 0 can restore the
            // selection.
            this.savedIndex = ((FormBase) this).getSelectedIndex();
        }

        // Back first steps down through connector modes, then goes from state 2 to 1 to 0. Leaving
        // state 0 goes back to the screen that opened the list, or requests app exit when none did.
        if (command == Commands.back ||  command == backCommand) {
            if(mode > 1){
                --this.mode;
                this.initState();
            }else{
                if (this.state == 1) {
                    this.state = 0;
                    this.initState();
                }else{
                    if(this.state == 2){
                        this.state = 1;
                        this.initState();
                    }else if (previous != null) {
                        Z7Socrates.show(previous);
                    }else{
                        MailApp.getInstance().requestExit(false);
                    }
                }
            }

        } else if (command == Commands.exit) {
            ((ScreenBase) this).dialogState = 4;
            ScreenBase.showMessage(DateText.getExitPrompt(), 1, null);
        } else if (command == Commands.SELECT) {
            // Builds a copy of the parent connector with its sub-connector list removed, then adds
            // only the chosen sub-connector.
            if (this.state == 2) {

                final ObjectSet subSettings = this.selectedConnector.getList(63);
                final ChoiceItem2 choiceItem = (ChoiceItem2) ((FormBase) this).getItem(0);
                final int selectedIndex = choiceItem.getSelectedIndex();
                ConnectorSettings settings;
                (settings = new ConnectorSettings(this.selectedConnector)).remove(63);
                // Choosing the trailing "Övrigt" entry gives an index equal to the list size, so
                // no sub-connector is added. Example: with 2 sub-connectors, index 2 adds nothing.
                if (subSettings.size() > selectedIndex) {
                    settings.addSubConnector((ConnectorSettings) subSettings.get(selectedIndex));
                }
                Logger.notice("selected connector = " + settings);
                final ConnectorSetupScreen setup;
                setup = new ConnectorSetupScreen(settings, false);
                Z7Socrates.show(setup);
            } else {
                ConnectorSettings settings;
                // A connector with a key 63 list leads to the sub-connector choice; any other
                // connector opens its setup screen directly.
                if ((settings = this.findSelectedConnector()).get(63) != null) {
                    Logger.notice("Has subConnectors");
                    this.showSubConnectors(settings);
                } else {
                    ConnectorSetupScreen setup;
                    Z7Socrates.show(setup = new ConnectorSetupScreen(settings, false));
                }
            }
        } else if (command ==  Commands.help) {
            DisplayHelper.openHelp("help");
        } else if (command == Commands.generalSettings) {
            // One SettingsScreen serves as the target of all five menu entries and as the menu's
            // command listener.
            final MenuScreen menu = new MenuScreen();
            final SettingsScreen settings = new SettingsScreen(menu);
            menu.addEntry(1, settings);
            menu.addEntry(2, settings);
            menu.addEntry(3, settings);
            menu.addEntry(5, settings);
            menu.addEntry(4, settings);
            settings.setOption(1, true);
            ((ScreenBase) menu).setCommandListener(settings);
            Z7Socrates.show(menu);
        } else if (command == Commands.about) {

            // Shows a text screen with the product name, version, build numbers and hardware id.
            // Its Close command is routed back here and returns to this screen.
            SettingsDisplay self = this;
            final BaseScreen screen;
            screen = new BaseScreen(true);
            ((ScreenBase) screen).setTitle("Norrsken Mejl Express");
            final StringBuffer buffer;
            buffer = new StringBuffer();
            buffer.append("Norrsken Mejl Express").append('\n');
            buffer.append("nkswe").append('\n');
            buffer.append("7.41(alpha)").append('\n');
            buffer.append("Build-nummer:").append('\n');
            buffer.append("21.37.3248[0]").append('\n');
            buffer.append("21.37.3248[0]").append('\n');
            buffer.append("Teknisk adress:").append(' ').append(AccountManager.getInstance().getHardwareId()).append('\n').append('\n');
            buffer.append("© 2000-2010 Norrsken och dess licensgivare. Med ensamrätt.\n\nDrivs av Nordvind.");
            buffer.append('\n');
            String string = buffer.toString();
            BaseScreen baseScreen = screen;
            screen.setText(string, false);
            screen.addCommand(Commands.close);
            ((ScreenBase) screen).setCommandListener(self);

            Z7Socrates.show(screen);
        } else {
            if (command == Commands.edit) {
                openSelectedAccount();
            } else {
                if (command == Commands.searchUpdates) {
                    final Alert alert;
                    final int alertId = TaskScheduler.submitUpgradeCheck(true, true, UiFacade.wizardHost);
                    alert = new Alert("Söker efter uppgrad.", 256, alertId);
                    ScreenBase.showAlert(alert);
                } else {
                    if (command ==  Commands.close) {
                        Z7Socrates.show(this);
                    } else if (command == Commands.deleteAccount) {
                        final ObjectSet accounts = AccountManager.getAccountList().getAccounts();
                        SettingsDisplay self = this;
                        // Account rows start at index 2, so the selected row maps to account index
                        // - 2.
                        final int index = super.selectedIndex;
                        final Account account = (Account) accounts.get(index - 2);
                        final String[] args = { account.accountName };
                        ((ScreenBase) this).dialogState = 3;

                        final Alert alert;
                        (alert = new Alert(ErrorBuilder.format("Vill du ta bort kontot '{0}'?", args), 32)).setListener(this);
                        alert.setPayload(account);
                        ScreenBase.showAlert(alert);
                    }
                }
            }
        }
        UiFacade.startHandlerThread();
    }

    /**
     * Uses the same row-to-account mapping as delete. An account with status 4 reopens connector
     * setup with its address; any other status opens its settings screen.
     */
    private void openSelectedAccount() {
        final ObjectSet accounts = AccountManager.getAccountList().getAccounts();
        SettingsDisplay self = this;
        final int index = super.selectedIndex;
        final Account account = (Account) accounts.get(index - 2);
        if (account.accountStatus == 4) {
            final ConnectorSetupScreen setup;
            setup = new ConnectorSetupScreen(account.address, account);
            Z7Socrates.show(setup);
        } else {
            final AccountSettingsScreen settings;
            settings = new AccountSettingsScreen(account);
            Z7Socrates.show(settings);
        }
    }

    /**
     * In state 1 and mode 1, SELECT is removed while the last row (the "Fler alternativ" row when
     * present) is focused and restored elsewhere. Always returns false.
     */
    public final boolean handleNavigation(final int key) {
        if (ScreenBase.isBusy()) {
            return false;
        } else {
            if (this.state == 1) {
                SettingsDisplay self = this;
                final int index = super.selectedIndex;
                final SettingsDisplay self2 = this;
                if (index == getItemCount() - 1 && mode == 1) {
                    ((ScreenBase) self).removeCommand(Commands.SELECT);
                } else {
                    ((ScreenBase) self).addCommand(Commands.SELECT);
                }
            }
            return false;
        }
    }

    /**
     * Event type 8 on a row activates it in every state. In state 2, event types 1 and 6 add a
     * text row at position 1 instead.
     */
    public final void onResult(final FormBase screen, final FormItem item, final int eventType) {
        Logger.notice("Element Clicked");
        if (this.state == 0 && eventType == 8) {
            this.savedIndex = ((FormBase) this).getSelectedIndex();
            // Rows are identified by their visible text, so renaming these labels changes which
            // branch runs.
            if (item.text.equals("Lägg till konto")) {
                // A failed storage check shows a message instead of fetching the connector list.
                if (StorageChecker.hasEnoughSpace()) {
                    final int id = TaskScheduler.submitGetConnectors();
                    final Alert alert = new Alert("Ansluter...", 256, id);
                    ScreenBase.showAlert(alert);
                } else {
                    ScreenBase.showMessage("Det finns inte tillräckligt med ledigt lagringsutrymme för att skapa kontot. Frigör utrymme och försök igen.", 8192, null);
                }
            } else {
                this.openSelectedAccount();
            }
        } else {
            if (this.state == 1 && eventType == 8) {
                // Moves to the next mode and rebuilds the list, which is how connectors left out
                // of mode 1 become visible.
                if (item.text.equals("Fler alternativ")) {
                    this.mode++;
                    this.initState();
                } else {
                    this.commandAction(Commands.SELECT, this);
                }
            }
            else if (this.state == 2) {
                // The added text is empty unless the parent connector's key 10 connection type is
                // 2.
                String text = "";
                final int connectionType = this.selectedConnector.getInt(10, 1);
                if (eventType == 1) {
                    if (connectionType == 2) {
                        text = "Jag vill att Norrsken Mejl Express via den här enheten ska ha tillgång till den e-post och de kontakter som jag använder mig av i mitt arbete.";
                    }
                    FormItem newItem;
                    SettingsDisplay self = this;
                    newItem = new TextItem(nextId(true), null, text, -1);
                    self.addItem(1, newItem);
                } else if (eventType == 6) {
                    if (connectionType == 2) {
                        text = "Jag har installerat Mejl Express på min dator, eller så har min administratör skickat ett e-postmeddelande och inbjudit mig att använda Mejl Express.";
                    }
                    FormItem newItem;
                    SettingsDisplay self = this;
                    newItem = new TextItem(nextId(true), null, text, -1);
                    self.addItem(1, newItem);
                } else if (eventType == 8) {
                    this.commandAction(Commands.SELECT, this);
                }
            }
        }
    }

    /**
     * Counts only this mode's connectors, starting at 1 in mode 1 to skip the heading row, until
     * the count reaches the selected row. Example: in mode 1, selected row 2 returns the second
     * mode-1 connector.
     */
    private ConnectorSettings findSelectedConnector() {
        final ElementArray elements = this.accounts.copyElements();
        int i = (this.mode == 1) ? 1 : 0;
        ConnectorSettings settings = null;
        while (elements.hasNext()) {
            settings = (ConnectorSettings) elements.next();
            if (settings.getInt(39, -1) != this.mode) {
                continue;
            }
            SettingsDisplay self = this;
            if (i == super.selectedIndex) {
                break;
            }
            ++i;
        }
        return settings;
    }

    /**
     * Refreshes on every show; refreshItems does nothing outside state 0.
     */
    protected final void showNotify() {
        super.showNotify();
        this.refreshItems();
    }

    /**
     * Only OK on a state 3 dialog with an Account payload submits the logout and shows a progress
     * message. Every other outcome resets dialogState to 0 and dismisses the alert.
     */
    public final void handleDialogResult(Command command, final Alert alert) {
        if (command == alert.okCommand && dialogState == 3) {
            if (alert.getPayload() instanceof Account) {
                final Account account = (Account) alert.getPayload();
                alert.dismiss();
                String string;
                ScreenBase.showMessage(string = ErrorBuilder.format("Tar bort kontot '{0}'...", new String[] { account.accountName }), 128, null);
                ((ScreenBase) this).dialogState = 0;
                TaskScheduler.submitLogout(account);
                return;
            }
            Logger.debug("No account passed for removing:" + alert.getPayload());
        }
        ((ScreenBase) this).dialogState = 0;
        ScreenBase.dismissAlert(alert);
    }
}
