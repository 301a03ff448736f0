/*
 * Runs the mail client's lifecycle on a MIDP device: the splash and start screens, the tabbed main
 * view, the first-run provisioning flow, push-trigger and autostart registration with
 * PushRegistry, and a wakeup alarm planned just before the MIDlet is destroyed. checkUpgrade
 * parses an older record store into temporary holders and settingsByAccount, saves the general
 * data at once and deletes the old stores. init later copies the per-account values into each
 * account once the inherited setup has created settings. Static fields carry the push protocol,
 * the wakeup choice, the PIN guard and the last text-box hash, so they are shared by every
 * instance. Startup then goes either to showMainTabs or to the provisioning wizard, followed by
 * the minute poll and startTriggers.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * J2ME implementation of the application: startup, push triggers, upgrade of
 * old settings and shutdown.
 */
public final class MailApp extends AccountManager implements ChangeListener, CommandListener {

        /**
         * A reference to the tabbed interface after its initialization.
         */
        public MenuScreen tabs;

        /** A message handler for SMS pushes from the network. */
        private SmsTrigger smsTrigger = null;

        /** Receiver for datagram push triggers. */
        private DatagramTrigger datagramTrigger = null;

        /**
         * Set after initConnection succeeds in initStart, so later initStart calls skip connection
         * setup and the old-version check; an exception before that point leaves it false and the
         * next call tries again.
         */
        private boolean initialized = false;

        private TimerTask pollTask = null;

        private TimerTask reminderTask = null;

        /**
         * Splash created by showSplash; showInitError shows it again behind its error alert, so
         * showSplash has to run first for that screen to exist.
         */
        private ScreenBase startScreen;

        /**
         * MIDlet passed to the constructor; shutdownApplication calls notifyDestroyed on it and
         * getStaticMidlet hands it out within the package.
         */
        private static Z7Socrates midletInstance;
        /**
         * True when checkUpgrade found the old store or deleted old reminders; init submits
         * upgrade handling for it once and then clears it.
         */
        private static boolean settingsLoaded;

        /** Type of push trigger: 0=none, 2=sms, 3=datagram or wap */
        private int triggerType = 0;

        /** the protocol we currently use for push triggers */
        private static String triggerProtocol = "sms://:";

        /** Tells if we should set a wakeup alarm before exit() */
        private static boolean wakeupRequested = true;

        /**
         * Exists only after initContentHandler runs with Config.contentHandlerEnabled;
         * showMainTabs lets it take over the launch and then starts it.
         */
        private DisplayHandler contentHandler = null;

        /** Temporary holders for settings read from the old record store */
        private ConnectorSettings accounts;

        /**
         * Values read from record 1 of the old store under small integer keys, such as the trigger
         * port under key 6; saveSettings passes them to saveGenericInfo.
         */
        private ConnectorSettings genericInfo;

        /**
         * Transport objects from the old store under keys 1 to 5; saveSettings writes them as a
         * type 8 record.
         */
        private ConnectorSettings transportSettings;

        /**
         * Maps Z7Setting keys to values from the old store; saveSettings hands each pair to
         * DefaultSettings.
         */
        private Hashtable generalSettings;

        /**
         * Per-account settings from parseAccount, keyed by accountId rather than record id; init
         * writes every entry into that account's service 256 store after settings exist.
         */
        private ConnectorSettings settingsByAccount = null;

        /**
         * Static guard that lets enforcePinSettings act only on its first call in the process.
         */
        public static boolean pinEnforced = false;

        /**
         * Hash of the text-box contents at the previous checkInactivity call; 0 stands for empty
         * text or no text box on screen.
         */
        private static int lastInputHash = 0;

        /**
         * Sets the inherited singleton before anything else can call getInstance, and keeps the
         * MIDlet for shutdown and getStaticMidlet.
         */
        public MailApp(final Z7Socrates mainMidlet) {
                instance = this;
                MailApp.midletInstance = mainMidlet;
        }

        /**
         * Easy access to this class, which is globally the singleton for the
         * application.
         * 
         * @return a reference to the singleton {@link MailApp}
         */
        public static MailApp getInstance() {
                // A missing singleton is only logged; the cast of null then returns null to the
                // caller.
                if (instance == null)
                        Logger.trace("SDCC Not intitialized");
                return (MailApp) instance;
        }

        /**
         * Creates the log queue only on the first call and makes it the Logger's target, so
         * repeated calls keep the same queue.
         */
        public void initEventQueue() {
                if (this.logger == null) {
                        logger = new LogQueue();
                        Logger.instance = logger;
                }
        }

        public void resume() {
                // With accounts present the settings screen opens on top of the tabs; with none,
                // the push registration and both trigger listeners are torn down before the wizard
                // runs again.
                if (settings.accounts.count() > 0) {
                        if (settings.hasPendingChanges()) {
                                // Refreshes tab 257, the calendar tab that showMainTabs adds under
                                // the same hasPendingChanges condition.
                                tabs.updateTab(257);
                        }
                        SettingsDisplay screen = new SettingsDisplay();
                        // Leaving the settings screen returns to the current tabbed view.
                        screen.previous = MailApp.getInstance().tabs;
                        Z7Socrates.show(screen);
                } else {
                        // Unregistering means the next startTriggers call finds no push connection
                        // and registers a port again.
                        if (hasPushConnection(MailApp.triggerProtocol)) {
                                releasePushConnection();
                        }
                        // Each listener is stopped and nulled, so cleanup does not stop it a
                        // second time.
                        if (smsTrigger != null) {
                                smsTrigger.stop();
                                smsTrigger = null;
                        }
                        if (datagramTrigger != null) {
                                datagramTrigger.stop();
                                datagramTrigger = null;
                        }
                        ProvisioningWizard wizard = new ProvisioningWizard();
                        wizard.setStage(3);
                }
        }

        public void showAccountAdded(final Account account) {
                FormBase form;
                final int accounts = settings.accounts.count();
                // A count of 1 means this is the only account, so push triggers start now; later
                // accounts rely on the triggers already running.
                if (accounts == 1) {
                        startTriggers();
                }
                // The message grows in stages: a greeting that names the new account, then, with
                // fewer than three accounts, a question offering the inbox or another account.
                String additionalMsg = "Gratulerar!\n\n"
                                + ErrorBuilder.format("Du har loggat in p\u00e5 {0}.",
                                                new String[] { account.accountName });
                // no command listener is set until decision is made below
                form = new FormBase(Z7Socrates.getCurrent());
                form.setIcon(IconLoader.getIcon());
                TextItem textItem;
                // Adding another account is offered only while one or two exist; legacy builds use
                // a different command object, and commandAction accepts both.
                if (accounts < 3) {
                        additionalMsg = new StringBuffer().append(additionalMsg)
                                        .append("\n\nVill du g\u00e5 till inkorgen")
                                        .append(" eller l\u00e4gga till ett nytt konto?").toString();
                        if (Config.isLegacy)
                                form.addCommand(Commands.addAccountItem);
                        else
                                form.addCommand(Commands.addAccount);
                }
                // Inbox is always offered; commandAction opens the tabs on the last account in the
                // list when it is chosen.
                form.addCommand(Commands.inbox);
                textItem = new TextItem(form.nextId(true), null, additionalMsg, -1);
                form.setCommandListener(this);
                form.addItem(0, textItem);
                Z7Socrates.show(form);
        }

        /**
         * Rebuilds the whole tabbed view on every call: one tab per account sharing a single
         * MessageHost, a contact search tab, and a calendar tab when pending changes exist.
         * currentAccount picks the tab to select, falling back to the default account. atStartup
         * enables the access-control lock, the password prompts for accounts in status 4 and the
         * forced PIN settings.
         */
        public void showMainTabs(final Account currentAccount,
                        final boolean atStartup) {
                MessageHost host;
                Logger.notice("SDCC continuing to mainCanvas");
                // With no account given and none stored there is nothing to show, and the previous
                // tabs stay untouched.
                if (currentAccount == null && settings.accounts.count() == 0)
                        return;
                final Object accessControl = SettingsStore.get((short) 0, 0, 9);
                // When the access-control setting is true, the screen is locked, but only on the
                // startup path.
                if (accessControl != null && accessControl instanceof Boolean
                                && atStartup && ((Boolean) accessControl).booleanValue())
                        ScreenBase.lockScreen();
                boolean sizeChanged = false;
                boolean autoSwitchSetting = false;
                ScreenBase calendar;
                Account firstCalendarAccount = null;
                final Displayable current = Z7Socrates.getCurrent();
                // The size change is measured on the old tabs before they are replaced and applied
                // to the new tabs further down.
                if (tabs != null)
                        sizeChanged = tabs.checkSize(current.getWidth(),
                                        current.getHeight());
                // A new MenuScreen replaces any earlier one, so the tabs field always refers to
                // the newest view.
                tabs = new MenuScreen();
                tabs.setTitle("");
                tabs.initLayout();
                tabs.setActive(true);
                // This one host serves every account tab and later receives the tabs' commands.
                host = MessageHost.create();
                final ElementArray accountList = settings.accounts.list();
                final ElementArray it = accountList.iterator();
                while (it.hasNext()) {
                        final long emailTabStart = System.currentTimeMillis();
                        final Account account = (Account) it.next();
                        tabs.addEntry(account.accountId, host);
                        if (!autoSwitchSetting) {
                                autoSwitchSetting = account.isServiceEnabled((short) 261);
                        }
                        // The first account in list order with service 257 enabled feeds the
                        // calendar tab; it stays null when no account has it.
                        if (firstCalendarAccount == null && account.isServiceEnabled((short) 257))
                                firstCalendarAccount = account;
                        account.isServiceEnabled((short) 281);
                        final long emailTabEnd = System.currentTimeMillis();
                        Logger.debug("SDCC ADDING EMAIL TAB "
                                        + (emailTabEnd - emailTabStart) + "ms");
                }
                // An explicit account wins; otherwise the default account is selected, but only
                // when accounts exist.
                if (currentAccount != null)
                        tabs.selectTab(currentAccount.accountId);
                else {
                        if (settings.accounts.count() > 0)
                                tabs.selectTab(settings.defaultAccount().accountId);
                }
                // finish is called only after all account tabs are added and one is selected.
                host.finish();

                final long searchTabStart = System.currentTimeMillis();
                // The contact search screen is obtained for these tabs and added under tab id 261;
                // the variable named calendar is reused for it.
                calendar = ContactSearchScreen.getInstance(tabs);
                calendar.setTitle("Kont. f\u00f6r E-post Direkt");
                calendar.setTitleIcon(7);
                tabs.addEntry(261, calendar);
                final long searchTabEnd = System.currentTimeMillis();
                Logger.debug("SDCC ADDING GALSRCH TAB " + (searchTabEnd - searchTabStart) + "ms");
                // The calendar tab is added only when hasPendingChanges reports true, using the
                // account found in the loop above.
                if (settings.hasPendingChanges()) {
                        final long calendarTabStart = System.currentTimeMillis();
                        calendar = CalendarManager.forAccount(firstCalendarAccount);
                        calendar.setTitle("Kalender");
                        calendar.setTitleIcon(5);
                        tabs.addEntry(257, calendar);
                        final long calendarTabEnd = System.currentTimeMillis();
                        Logger.debug("SDCC ADDING CLNDR TAB " + (calendarTabEnd - calendarTabStart)
                                        + "ms");
                }
                // Commands from any tab go to the shared MessageHost.
                tabs.setCommandListener(host);
                if (sizeChanged)
                        tabs.resize(current.getWidth(), current.getHeight());
                // Autostart is registered only on calls that name an account, such as after adding
                // one, not on the startup call from init, which passes null.
                if (currentAccount != null) {
                        if (Config.autostart && !hasPushConnection("autostart://:")) {
                                registerAutostart();
                        }
                }
                // A content handler that took over the launch keeps the tabs from being shown
                // here; otherwise, or with no handler at all, the tabs are shown and repainted,
                // and an existing handler is started afterwards.
                if (Config.contentHandlerEnabled) {
                        if (contentHandler == null || !contentHandler.handleLaunch(tabs)) {
                                Z7Socrates.show(tabs);
                                ScreenBase.refreshDisplay();
                        }
                        if (contentHandler != null)
                                contentHandler.start();
                } else {
                        Z7Socrates.show(tabs);
                        ScreenBase.refreshDisplay();
                }
                // Only on the startup path without a chosen account, each account whose status is
                // 4 gets a prompt asking for its password, one per account.
                if (currentAccount == null && atStartup) {
                        final ElementArray accountsit = settings.accounts.list().iterator();
                        Account acct;
                        String stringToDisplay;
                        while (accountsit.hasNext()) {
                                acct = (Account) accountsit.next();
                                if (acct.accountStatus == 4) {
                                        stringToDisplay = ErrorBuilder.format(
                                                        "Du m\u00e5ste bekr\u00e4fta l\u00f6senordet f\u00f6r kontot {0}.\nVill du ange ditt l\u00f6senord nu?",
                                                        new String[] { acct.accountName });
                                        ScreenBase.showAccountPrompt(
                                                        stringToDisplay,
                                                        acct.accountId,
                                                        null);
                                }
                        }
                }
                // requestLogin runs only when a PIN is required; if it returns false at startup,
                // enforcePinSettings forces the settings screen once.
                if (ScreenBase.pinRequired && requestLogin() == false && atStartup)
                        enforcePinSettings();

        }

        /**
         * The handler is created and initialised here only when content handling is on;
         * showMainTabs starts it later.
         */
        protected void initContentHandler() {
                if (Config.contentHandlerEnabled) {
                        contentHandler = new MailContentHandler();
                        if (contentHandler != null) {
                                contentHandler.init();
                        }
                }
        }

        /**
         * This should be called just after the constructor.
         */
        public void initStart() {
                // The log queue must exist before the listener and connection setup below can log
                // anything.
                this.initEventQueue();
                // One SyncListenerImpl instance is registered both as the task listener and as the
                // change listener.
                SyncListenerImpl m_taskListener = new SyncListenerImpl();
                ListenerRegistry.setListener(m_taskListener);
                ListenerRegistry.setChangeListener((ChangeListener) m_taskListener);
                super.exiting = false;
                try {
                        // Connection setup runs once per object; an exception thrown before
                        // initialized is set leaves it false, so a later initStart call retries.
                        if (!initialized) {
                                initConnection(new SocketClient(), new TransportFactory());
                                // The old-version check runs only while no accounts exist;
                                // isOldVersionPresent deletes every record store when it finds
                                // one, and the user is then told an upgrade follows.
                                if (settings.accounts.count() == 0) {
                                        if (isOldVersionPresent()) {
                                                ScreenBase.showMessage("En tidigare version av E-post Direkt har identifierats. Dina data uppdateras under uppgraderingen. V\u00e4lj Ok om du vill forts\u00e4tta.");
                                        }
                                }
                                initialized = true;
                        }
                } catch (SecurityException se) {
                        Logger.trace("SDCC initStart, isInitialized=true", se);
                        // we can't get access to files - ask platform to fix
                        final Alert alert = new Alert(
                                        "Nordlink E-post Direkt m\u00e5ste ha f\u00e5tt r\u00e4tt beh\u00f6righet f\u00f6r att kunna f\u00e5 \u00e5tkomst till filer. Ange inst\u00e4llningar f\u00f6r fil\u00e5tkomst och f\u00f6rs\u00f6k igen.",
                                        16384);
                        alert.setCommands(Commands.exit, (Command) null);
                        ScreenBase.showAlert(alert);
                } catch (Throwable t) {
                        Logger.trace(
                                        "SDCC initStart, isInitialized=" + initialized,
                                        t);
                        t.printStackTrace();
                        // Errors are rethrown; other exceptions are logged and swallowed, leaving
                        // initialized unchanged.
                        if (!(t instanceof Exception)) {
                                throw (Error) t;
                        }
                }
        }

        /**
         * Cancels reminders, releases what the security monitor holds and stops any trigger
         * listener; an exception while stopping is ignored so shutdown goes on.
         */
        protected void cleanup() {
                ReminderClock.cancel();
                AccountManager.getSecurityMonitor().releaseAll();
                try {
                        if (datagramTrigger != null) {
                                datagramTrigger.stop();
                        }
                        if (smsTrigger != null) {
                                smsTrigger.stop();
                        }
                } catch (Exception e) {
                        // we don't need to show this to the user
                }
        }

        /**
         * Log an error during initialization
         * 
         * @param message
         *                the error message
         */
        private void showInitError(final String message) {
                // Logs the message, stops the poll timer so no poll runs behind the error, brings
                // back the splash and shows an alert whose only command is exit.
                Logger.trace(new StringBuffer().append("SDCC init, ").append(message)
                                .toString());
                if (pollTimer != null) {
                        pollTimer.cancel();
                }
                ScreenBase.refreshDisplay();
                ScreenBase.splashShowing = true;
                Z7Socrates.show(startScreen);
                final Alert alert = new Alert(message, 4096);
                alert.setCommands(Commands.exit, (Command) null);
                ScreenBase.showAlert(alert);
        }

        /**
         * Attempts to start using any specified trigger mechanism.
         */
        private void startTriggers() {
                // register for SMS or datagram triggers if specified
                parseTriggerType();
                // parseTriggerType has just set triggerType from triggerProtocol; registration is
                // skipped when PushRegistry already lists a connection with this protocol prefix,
                // for example from an earlier run.
                if (hasPushConnection(MailApp.triggerProtocol)) {
                        Logger
                                        .notice(new StringBuffer()
                                                        .append("SDCC SMS triggers already registered, type:")
                                                        .append(triggerType).toString());
                } else {
                        // A failed registration only shows a message; the in-app listener below
                        // still starts on the saved or default port.
                        if (registerSmsTriggers() == false) {
                                ScreenBase.showMessage("Enheten kan inte hantera push-SMS");
                        }
                }
                // getSmsPort returns the port saved by registerSmsTriggers, or 4010 when none was
                // saved.
                final int port = getSmsPort();
                if (triggerType == 2) { // 2==SMS
                        if (smsTrigger != null) {
                                smsTrigger.stop();
                        }
                        smsTrigger = new SmsTrigger(AccountManager.context, port);
                        smsTrigger.start();
                } else if (triggerType == 1 || triggerType == 3) {
                        if (datagramTrigger != null) {
                                datagramTrigger.stop();
                        }
                        datagramTrigger = new DatagramTrigger(AccountManager.context, port);
                        datagramTrigger.start();
                }
        }

        /**
         * Runs after the inherited setup: copies upgraded per-account values, logs why the app
         * started, shows the tabs or the wizard, schedules the minute poll and starts push
         * triggers, in that order.
         */
        protected void init() {

                super.init();
                // Without a settings object nothing below can run, so an init error is shown and
                // init stops.
                if (settings == null) {
                        showInitError("Det gick inte att initiera datacache");
                        return;
                }
                // copy the per-account settings read from the old record store
                if (settingsByAccount != null && !settingsByAccount.isEmpty()) {
                        // Each key is an accountId read by parseAccount, and settings must already
                        // hold an account with that id for getService to be reached.
                        int[] ids = settingsByAccount.keys();
                        for (int i = 0; i < ids.length; i++) {
                                final AccountStore store = settings.accountById(ids[i])
                                                .getService((short) 256);
                                final ConnectorSettings values = (ConnectorSettings) settingsByAccount
                                                .get(ids[i]);
                                final int[] keys = values.keys();
                                for (int j = 0; j < keys.length; j++) {
                                        // Every stored key and value becomes a change on the
                                        // account's service 256 store, passing false as the last
                                        // argument.
                                        store.dispatchChange(0, keys[j], values.get(keys[j]), false);
                                }
                        }
                }

                // Initialised because the condition below may never reach its assignment.
                boolean wasAutostarted = false;
                boolean triggered;
                // Short-circuit order matters: a pending trigger connection is tested first,
                // autostart only when no trigger is pending, and wakeupAlarmPending only when
                // neither is, so the stored alarm time is read and cleared only on that path. The
                // result goes into the inherited triggeredStart and picks the log text; a pending
                // sms connection logs "SDCC Trigger started" and leaves wasAutostarted false.
                Logger.info((triggeredStart = (triggered = hasActiveConnection(MailApp.triggerProtocol))
                                || (wasAutostarted = hasActiveConnection("autostart://:"))
                                || wakeupAlarmPending())
                                ? triggered ? "SDCC Trigger started"
                                                : wasAutostarted ? "Autostarted" : "Wakeup alarm started"
                                : "SDCC Manually started");

                // beingUsed decides below between the main tabs and the provisioning wizard.
                final boolean beingUsed = settings.accounts.count() > 0;

                if (beingUsed) {
                        final long startTime = System.currentTimeMillis();
                        showMainTabs(null, true);
                        final long endTime = System.currentTimeMillis();
                        Logger.debug("SDCC ctmv total:" + (endTime - startTime) + "ms");
                        ScreenBase.splashShowing = false;
                        // A start caused by a trigger, autostart or alarm hides the app after its
                        // tabs are built when background is supported; with content handling on,
                        // this happens only when the handler exists and is not active.
                        if (AccountManager.triggeredStart
                                        && Config.backgroundSupported
                                        && (!Config.contentHandlerEnabled || (contentHandler != null && !contentHandler
                                                        .isActive())))
                                Z7Socrates.minimize();
                }

                final Account currentAccount = settings.currentAccount();
                // Reminder setup for the current account runs as a submitted task instead of on
                // this thread.
                if (currentAccount != null) {
                        final InitRemTask remTask = new InitRemTask(this, currentAccount);
                        TaskScheduler
                                        .submitRunnable(remTask, "SDCC.init.initRem");
                }

                // init event handler if enabled
                if (FlagTable.flags[10] && Config.eventMenuEnabled) {
                        // Runs only when flag 10 and Config.eventMenuEnabled are both set; a
                        // failure shows an init error but the rest of init continues.
                        try {
                                EventMenuHandler m_eventMenuHandler = new EventMenuHandler();
                                m_eventMenuHandler.init();
                        } catch (Exception e) {
                                Logger
                                                .error(
                                                                "SDCC Event menu handler intialization failed",
                                                                e);
                                showInitError("Det gick inte att initiera h\u00e4ndelsemenyn");
                        }
                }

                // start the connection poll at the next full minute
                final PollTask pollTask = new PollTask(this);
                // The first delay reaches the next full minute of the clock, and the task then
                // repeats every 60000 ms. Example: when the time modulo 60000 is 42500, the first
                // run comes after 17500 ms.
                AccountManager.schedule(pollTask,
                                60000L - System.currentTimeMillis()
                                                % 60000L,
                                60000L, true);

                final String imode = "http";
                if ("http".equals(imode)) {

                } else if ("sms".equals(imode)) {

                }

                // initialize any defined push trigger
                startTriggers();

                // if no account set up, we need to do this.
                if (beingUsed == false) {
                        // wait needs this object's monitor; it returns after at most 2000 ms, or
                        // earlier if another thread notifies this object, and the splash flag is
                        // then cleared.
                        synchronized (this) {
                                if (ScreenBase.splashShowing == true) {
                                        try {
                                                // lets wait for splash.
                                                wait(2000L);
                                        } catch (final InterruptedException woke) {

                                        }
                                        ScreenBase.splashShowing = false;
                                }
                        }
                        // With no accounts the wizard starts at stage -1.
                        final ProvisioningWizard p = new ProvisioningWizard();
                        p.setStage(-1);
                        ScreenBase.refreshDisplay();
                        // Same access-control key that showMainTabs reads; when it is true the
                        // screen locks and a login is requested even before an account exists.
                        final Boolean accessControl = (Boolean) SettingsStore.get(new Z7Setting((short) 0, 0, 9));
                        if (accessControl != null && accessControl.booleanValue()) {
                                ScreenBase.lockScreen();
                                requestLogin();
                        }
                } else {
                        // With accounts present an initial task of type 16 is queued at priority
                        // 1, followed by a profile update and, when an upgrade was loaded, upgrade
                        // handling.
                        final Task initialPollTask = new Task(16);
                        initialPollTask.setPriority(1);
                        TaskScheduler.getInstance().submit(initialPollTask);

                        TaskScheduler.submitUpdateProfile(null);

                        if (settingsLoaded)
                                TaskScheduler.submitHandleUpgrade();
                }
                // Cleared so upgrade handling is submitted only on the start that loaded the old
                // data.
                settingsLoaded = false;
        }

        /**
         * Keeps the splash in startScreen for showInitError and sets splashShowing, which init
         * waits on before starting the wizard.
         */
        protected void showSplash() {
                startScreen = new SplashScreen(this);
                Logger.info("SDCC Starting Z7Socrates...");
                ScreenBase.splashShowing = true;
                Z7Socrates.show(startScreen);
        }

        /**
         * First check for older settings to upgrade
         */
        protected void checkUpgrade() {
                // The old store is read first; deleteOldReminders stands left of || and therefore
                // runs on every call, not only when no old store was found.
                final boolean oldStoreFound = loadSettingsStore();
                settingsLoaded = PimReminderCleaner.deleteOldReminders() || oldStoreFound;
        }

        /**
         * Reports the flag set by checkUpgrade until init clears it at the end of startup.
         */
        public boolean isSettingsLoaded() {
                return settingsLoaded;
        }

        /**
         * Loads settings and accounts from the old RecordStore called
         * "Z7AccountsNSettings". If it is found, all record stores are deleted
         * and the loaded data is saved in the current format.
         * 
         * @return true if the old RecordStore was found
         */
        private boolean loadSettingsStore() {
                // Becomes true as soon as record 1 of the old store has been read, even if parsing
                // fails afterwards.
                boolean seattleUpgrade = false;

                RecordStore ramStore = null;
                int lastID = -1;

                try {
                        // Opening without creation throws RecordStoreNotFoundException when the
                        // old store is absent; the empty RecordStoreException handler takes it,
                        // ramStore stays null and the finally block deletes nothing.
                        ramStore = RecordStore.openRecordStore(
                                        "Z7AccountsNSettings", false);
                        Logger.notice("SDCC Seattle RecordStore 'Z7AccountsNSettings' opened.");

                        // Record 1 holds the general settings; records from 2 upward hold one
                        // account each, read by loadAccounts.
                        final byte[] buf = ramStore.getRecord(1);
                        seattleUpgrade = true;

                        final DataInputStream dis = new DataInputStream(
                                        new ByteArrayInputStream(buf));
                        try {
                                // read settings
                                if (dis.readInt() == 24) {

                                        // Only format 24 is parsed, and the reads below must keep
                                        // the stored field order exactly, since each one consumes
                                        // bytes. Any other leading int leaves the three holders
                                        // null, while the accounts are still loaded.
                                        generalSettings = new Hashtable();
                                        genericInfo = new ConnectorSettings();
                                        transportSettings = new ConnectorSettings();

                                        Z7Setting key = new Z7Setting(
                                                        (short) 256, 0, -1);
                                        // The first boolean is kept as Integer 1 or 0 under
                                        // setting (256, 0, -1).
                                        Integer value = new Integer(dis.readBoolean() ? 1
                                                        : 0);
                                        generalSettings.put(key, value);

                                        String brand = StreamCodec.readString(dis);
                                        genericInfo.put(5, brand);

                                        String name = StreamCodec.readString(dis);
                                        genericInfo.put(8, name);

                                        String prof = StreamCodec.readString(dis);
                                        genericInfo.put(10, prof);
                                        // This short is read only to move past it.
                                        new Short(dis.readShort());

                                        // The next short is kept as decimal text; 12 becomes "12".
                                        String val2 = Integer
                                                        .toString(dis.readShort());
                                        genericInfo.put(9, val2);

                                        // readByte is signed, so a stored 200 is widened to the
                                        // Short -56; the same holds for the byte under key 14
                                        // below.
                                        Short val3 = new Short((short) dis.readByte());
                                        key = new Z7Setting((short) 0, 0,
                                                        7);
                                        generalSettings.put(key, val3);

                                        value = new Integer(dis.readInt());
                                        key = new Z7Setting((short) 0, 0,
                                                        -1);
                                        generalSettings.put(key, value);

                                        val3 = new Short((short) dis.readByte());
                                        key = new Z7Setting((short) 0, 0,
                                                        14);
                                        generalSettings.put(key, val3);

                                        // now retrieve internal Transport settings
                                        final Object obj3 = StreamCodec.readObject(dis);
                                        // Transport values are stored under keys 3, 4, 5, 1 and 2
                                        // in stream order, with one object between keys 4 and 5
                                        // read and dropped.
                                        transportSettings
                                                        .put(3, obj3);

                                        final Object cmp = StreamCodec.readObject(dis);
                                        // The component is copied into a new ConnectorSettings
                                        // only when present, so key 4 stays absent when the stored
                                        // object is null.
                                        if (cmp != null)
                                                transportSettings
                                                                .put(4, new ConnectorSettings(
                                                                                (ConnectorSettings) cmp));

                                        StreamCodec.readObject(dis);
                                        final Object obj4 = StreamCodec.readObject(dis);
                                        transportSettings
                                                        .put(5, obj4);

                                        final Object obj5 = StreamCodec.readObject(dis);
                                        transportSettings
                                                        .put(1, obj5);
                                        final Object obj6 = StreamCodec.readObject(dis);
                                        transportSettings
                                                        .put(2, obj6);

                                        // The long goes to genericInfo key 3, the next boolean to
                                        // key 4, and one more boolean is read and dropped.
                                        final Long tmpDate = new Long(dis.readLong());
                                        genericInfo.put(3, tmpDate);

                                        Boolean tmpEmailThrob = Validator.toBooleanObject(dis.readBoolean());
                                        genericInfo.put(4, tmpEmailThrob);
                                        dis.readBoolean();

                                        /*
                                         * the following fields may be missing in older
                                         * settings
                                         */
                                        try {
                                                // Each optional tail field has its own try, so a
                                                // record that ends early keeps everything read so
                                                // far; reading past the end raises an EOFException,
                                                // which is an IOException.
                                                Boolean exclusive;
                                                exclusive = Validator.toBooleanObject(dis
                                                                .readBoolean());
                                                key = new Z7Setting(
                                                                (short) 0, 0, 0);
                                                generalSettings.put(key,
                                                                exclusive);
                                        } catch (final IOException ex) {
                                                Logger
                                                                .warn("SDCC Old settings with no exclusive bit: " + ex);
                                        }

                                        try {
                                                // The trigger port is stored under genericInfo key 6
                                                // only when the record contains it.
                                                final Integer port = new Integer(dis.readInt());
                                                genericInfo.put(6, port);
                                        } catch (final IOException ex) {
                                                Logger
                                                                .warn("SDCC Old settings with no trigger port "
                                                                                + ex);
                                        }
                                        try {
                                                final Boolean val4 = Validator.toBooleanObject(dis
                                                                .readBoolean());
                                                // The last optional boolean goes to genericInfo key
                                                // 12.
                                                genericInfo.put(12, val4);
                                        } catch (final IOException ex) {
                                                ex.printStackTrace();
                                        }
                                }
                        } finally {
                                // clean up stream
                                dis.close();
                        }

                        // Accounts are loaded even when the settings format did not match, and the
                        // next record id bounds the range passed later to saveSettings.
                        loadAccounts(ramStore);
                        lastID = ramStore.getNextRecordID();
                } catch (final RecordStoreException rse) {
                } catch (final Exception ex) {
                        ex.printStackTrace();
                } finally {
                        // Only when the old store was opened: it is closed completely, then every
                        // record store of the suite is deleted, current-format ones included,
                        // before the migrated data is written.
                        if (ramStore != null) {
                                closeStore(ramStore);
                                String[] stores;
                                // Stores are visited from the end of the list; one that cannot be
                                // deleted is closed completely through forceDeleteStore and
                                // deleted a second time.
                                for (int i = (stores = RecordStore
                                                .listRecordStores()).length; --i >= 0;) {
                                        final String storeName = stores[i];
                                        try {
                                                RecordStore.deleteRecordStore(storeName);
                                                Logger
                                                                .notice("SDCC Deleted store: "
                                                                                + storeName);
                                        } catch (final RecordStoreException e) {
                                                Logger
                                                                .notice("SDCC FAILED to delete store "
                                                                                + storeName
                                                                                + " during upgrade; will try closing it completely and then retry. "
                                                                                + e);
                                                // forceDeleteStore returns false only when the store
                                                // is already gone, and then no second delete is
                                                // tried.
                                                if (forceDeleteStore(storeName)) {
                                                        try {
                                                                RecordStore.deleteRecordStore(storeName);
                                                                Logger
                                                                                .trace(new StringBuffer()
                                                                                                .append("SDCC Second attempt to delete store ")
                                                                                                .append(storeName)
                                                                                                .append(" SUCCEEDED.")
                                                                                                .toString());
                                                        } catch (final RecordStoreException e2) {
                                                                Logger
                                                                                .trace(new StringBuffer()
                                                                                                .append("SDCC Second attempt to delete store ")
                                                                                                .append(storeName)
                                                                                                .append(" also FAILED.")
                                                                                                .toString());
                                                                e2.printStackTrace();
                                                        }
                                                }
                                        }
                                }

                                // Saving happens only when loadAccounts ran; the holders are
                                // cleared afterwards, while settingsByAccount stays for init.
                                if (accounts != null) {
                                migrateBrandField();

                                Logger
                                                .notice("SDCC checkSeattleUpgrade(), saving\n * TransportSettingsContainer="
                                                                + transportSettings
                                                                + "\n * GeneralSettings="
                                                                + generalSettings
                                                                + "\n * GenericInfoContainer="
                                                                + genericInfo
                                                                + "\n * Accounts="
                                                                + accounts);
                                // lastID is still -1 when reading stopped before the next record
                                // id was fetched, and saveSettings then skips removing the old
                                // account range.
                                saveSettings(lastID);

                                accounts = null;
                                genericInfo = null;
                                transportSettings = null;
                                generalSettings = null;
                                }
                        }
                }

                // Reports whether record 1 could be read, regardless of how far parsing got.
                return seattleUpgrade;
        }

        /**
         * @return true if did not throw exception
         */
        private static boolean closeStore(final RecordStore ramStore) {
                // MIDP counts each open of a record store, so closeRecordStore is repeated until
                // it throws RecordStoreNotOpenException, which ends the loop with true; any other
                // failure returns false.
                while (true) {
                        try {
                                ramStore.closeRecordStore();
                        } catch (final RecordStoreNotOpenException ignore) {
                                break;
                        } catch (final Throwable t) {
                                Logger.trace("SDCC ERROR trying to close RecordStore");
                                t.printStackTrace();
                                return false;
                        }
                }
                return true;
        }

        /**
         * Opens the store without creating it only so closeStore can close it completely; a
         * missing store returns false, and every other outcome, other open errors included,
         * returns true so the caller tries the delete again.
         */
        private boolean forceDeleteStore(final String storeName) {
                RecordStore store = null;
                try {
                        store = RecordStore.openRecordStore(storeName, false);
                } catch (final RecordStoreFullException e) {
                        e.printStackTrace();
                } catch (final RecordStoreNotFoundException e) {
                        return false;
                } catch (final RecordStoreException e) {
                        e.printStackTrace();
                }
                if (store != null) {
                        closeStore(store);
                }
                return true;
        }

        /**
         * Changes the language value "brand" to "work" in each loaded account before saving; other
         * values, null included, are left as they are.
         */
        private void migrateBrandField() {
                final int count = accounts.size();
                for (int i = 0; i < count; i++) {
                        final Account account = (Account) accounts
                                        .valueAt(i);
                        // convert 'brand' to 'work'
                        if ((account.language != null)
                                        && account.language.equals("brand")) {
                                account.language = "work";
                        }
                }
        }

        /**
         * Reads records 2 up to the next record id minus one, keying each parsed account by its
         * record id. Example: next record id 6 reads records 2, 3, 4 and 5. Empty records add
         * nothing, and a deleted or unreadable record is skipped without ending the loop.
         */
        private void loadAccounts(final RecordStore ramStore) throws RecordStoreException {
                // load record store into settings
                final int count;

                accounts = new ConnectorSettings();

                count = ramStore.getNextRecordID();

                for (int i = 2; i < count; i++) {
                        // read account list and account settings
                        try {
                                final byte buf[];
                                buf = ramStore.getRecord(i);
                                if (buf != null && buf.length > 0) {
                                        final Account account = parseAccount(buf);
                                        accounts.put(i, account);
                                }
                        } catch (final RecordStoreException rse) {
                        } catch (final Exception ex) {
                                ex.printStackTrace();
                        }
                }
        }

        /**
         * Decodes only format 22; any other version closes the stream and returns null. Strings
         * are read with length limits, and the per-account settings block sits between the
         * signature and the language, so readAccountSettings must consume exactly its own fields.
         */
        private Account parseAccount(final byte[] buf) throws IOException {

                Account account = null;
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                                buf));
                try {
                        // read account data and account settings
                        final int formatVersion = dis.readInt();
                        if (formatVersion == 22) {
                                final String accountName = StreamCodec.readLimitedString(
                                                dis, 255);
                                account = new Account(accountName);
                                account.accountName = accountName;
                                // The stored account id, not the record id, keys
                                // settingsByAccount.
                                account.accountId = dis.readInt();

                                // One byte in the record is read and not kept.
                                dis.readByte();

                                account.accountStatus = dis.readByte();
                                // Any positive byte counts as enabled; zero and negative values do
                                // not.
                                account.enabled = dis.readByte() > 0;
                                account.connectionId = dis.readByte();

                                account.address = (RequestTarget) StreamCodec
                                                .readObject(dis);
                                account.email = StreamCodec
                                                .readLimitedString(dis, 113);
                                account.username = StreamCodec
                                                .readLimitedString(dis, 50);
                                // The password counts as saved exactly when a non-empty
                                // username was stored.
                                account.savePassword = account.username.length() > 0;
                                account.password = StreamCodec
                                                .readLimitedString(dis, 255);
                                account.signature = StreamCodec
                                                .readLimitedString(dis, 255);

                                // The per-account map is created on the first decoded account and
                                // then shared by all following ones.
                                if (settingsByAccount == null)
                                        settingsByAccount = new ConnectorSettings(
                                                        3);
                                settingsByAccount
                                                .put(
                                                                account.accountId,
                                                                readAccountSettings(dis));

                                account.language = StreamCodec
                                                .readLimitedString(dis, 255);
                                account.description = StreamCodec.readLimitedString(
                                                dis, 255);
                                // An int in the record is skipped before the sync fields.
                                dis.readInt();

                                account.timestamp = dis.readLong();
                                account.lastSyncId = dis.readInt();
                                account.updateCount = dis.readInt();
                                account.dirty = dis.readBoolean();
                                account.locked = dis.readBoolean();
                        }
                } finally {
                        dis.close();
                }

                return account;
        }

        /**
         * Builds one account's settings: an int under key 1, a string under key 6 and three
         * booleans packed into bit flags under key -1, then it skips fixed fields. Example: true,
         * false, true gives 4 | 0 | 1 = 5.
         */
        private ConnectorSettings readAccountSettings(
                        final DataInputStream dis) throws IOException {

                final ConnectorSettings cs = new ConnectorSettings(10);

                int notificationFlags = 0;
                cs
                                .put(1, new Integer(dis.readInt()));

                cs
                                .put(6,
                                                StreamCodec.readString(dis));

                notificationFlags |= dis.readBoolean() ? 4 : 0;
                notificationFlags |= dis.readBoolean() ? 2 : 0;
                notificationFlags |= dis.readBoolean() ? 1 : 0;

                cs.put(-1, new Integer(
                                notificationFlags));
                // Three booleans, four ints and four bytes are consumed only to reach the optional
                // fields.
                dis.readBoolean();
                dis.readBoolean();
                dis.readBoolean();

                dis.readInt();
                dis.readInt();
                dis.readInt();
                dis.readInt();

                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();

                // optional fields, only present in newer records
                if (dis.available() > 532) {
                        // The optional part is read only while more than 532 bytes remain, and
                        // each later field checks the remaining count again, so older, shorter
                        // records still parse. Key 7 gets a boolean, two longs are skipped, and
                        // key 2 gets a byte.
                        cs
                                        .put(
                                                        7,
                                                        (dis.readBoolean() ? BoolValues.TRUE
                                                                        : BoolValues.FALSE));
                        dis.readLong();

                        if (dis.available() > 532) {
                                dis.readLong();
                        }
                        if (dis.available() > 532) {
                                cs
                                                .put(
                                                                2,
                                                                new Integer(dis
                                                                                .readByte()));
                        }
                }

                return cs;
        }

        /**
         * Writes generic info first, removes old account records up to nextRecordId, stores the
         * transport settings and keeps their record id under store value 10001, passes each
         * general setting to DefaultSettings with one flush, then writes each account as a type 16
         * record. Each step has its own try, so one failure does not stop the rest.
         */
        private void saveSettings(final int nextRecordId) {
                // write back "Generic info" and transport settings
                try {
                        saveGenericInfo(genericInfo);
                        // -1 means the old store's next record id was never read, so there is no
                        // range for unnamed.RecordStore.removeAll.
                        if (nextRecordId != -1) {
                                final int[] keys = accounts.keys();
                                unnamed.RecordStore.removeAll(keys, nextRecordId);
                        }
                } catch (final Exception ex) {
                        ex.printStackTrace();
                }
                try {
                        int recordId = unnamed.RecordStore
                                        .write(
                                                        8,
                                                        0,
                                                        -1,
                                                        transportSettings);
                        setStoreValue(10001, new Integer(
                                        recordId));
                } catch (final Exception ex) {
                        ex.printStackTrace();
                }
                try {
                        final DefaultSettings defaults = DefaultSettings.getInstance();

                        int changeCode = 0;
                        // Each general setting is handed to DefaultSettings with flag 64, and a
                        // single flush follows the loop.
                        for (Enumeration keys = generalSettings
                                        .keys(); keys
                                        .hasMoreElements();) {
                                final Z7Setting key = (Z7Setting) keys
                                                .nextElement();
                                defaults.describeItem(key, generalSettings
                                                .get(key), (short) 64);
                        }

                        defaults.flush();
                } catch (final Exception ex) {
                        ex.printStackTrace();
                }

                final int count = accounts.size();
                for (int i = 0; i < count; i++) {
                        try {
                                // Each account is written under its old record id as the key, in
                                // the order ConnectorSettings keeps them.
                                unnamed.RecordStore.write(16, 0, accounts
                                                .keyAt(i), accounts
                                                .valueAt(i));
                        } catch (final Exception ex) {
                                ex.printStackTrace();
                        }
                }
        }

        /**
         * Shows the settings screen after the service changed the security
         * settings. Only acts on the first call.
         */
        public boolean enforcePinSettings() {
                if (MailApp.pinEnforced) {
                        Logger.error("SDCC enforcePinSettings called more than once.");
                        return false;
                }
                MailApp.pinEnforced = true;
                // Screens are reset and the settings screen is shown with its cancel command
                // removed, followed by a message about the changed security settings.
                ScreenBase.resetScreens();
                final SettingsScreen settings = new SettingsScreen(null);
                settings.removeCommand(Commands.cancel);
                settings.setOption(4, true);
                Z7Socrates.show(settings);

                String enforceSettingMessage = "S\u00e4kerhetsinst\u00e4llningarna har \u00e4ndrats av tj\u00e4nsten. Kontrollera de nya inst\u00e4llningarna.";
                enforceSettingMessage += "\nObs! N\u00e4r l\u00f6senordsskyddet \u00e4r p\u00e5 m\u00e5ste du ange ditt l\u00f6senord f\u00f6r att f\u00e5 \u00e5tkomst till telefonen n\u00e4r den har varit inaktiv i en viss angiven tid.";
                ScreenBase.showMessage(enforceSettingMessage,
                                4096, null);
                return true;
        }

        /**
         * Called regularly; locks the application when the user has been
         * inactive for longer than the auto lock setting.
         */
        public void checkInactivity() {

                // Nothing to check while a PIN entry is already required.
                if (ScreenBase.pinRequired) {
                        return;
                }

                final Displayable currentScreen = Z7Socrates.getCurrent();

                // typing into a text box counts as activity: hash the text and
                // compare it to the last check
                if (currentScreen instanceof TextBox) {
                        final TextBox tb = (TextBox) currentScreen;
                        final byte[] input;
                        int hash = 0;
                        // An empty text box keeps hash 0, the same value used when no text box is
                        // shown. For the single byte 'a' (97): 97 + 5381·64 + 5381·65536 − 5381 =
                        // 352988316; longer text wraps around in int arithmetic.
                        if ((input = tb.getString().getBytes()).length > 0) {
                                hash = 5381;
                                for (int i = 0; i < input.length; i++) {
                                        hash = input[i] + (hash << 6) + (hash << 16) - hash;
                                }
                        }
                        // A changed hash is remembered and the session's pending changes are
                        // flushed; unchanged text does nothing here.
                        if (MailApp.lastInputHash != hash) {
                                MailApp.lastInputHash = hash;
                                session().flushChanges();
                        }
                } else {
                        MailApp.lastInputHash = 0;
                }

                final long lastActivity = session().lastActivity;
                final long currentTime = System.currentTimeMillis();
                // Milliseconds since the session's last activity, logged below in whole seconds.
                final int inactivePeriod = (int) (currentTime - lastActivity);
                Logger
                                .info("SDCC InactivityTimer check:"
                                                + (inactivePeriod / 1000)
                                                + " seconds from last activity");

                final Short sAutoLockMinutes = (Short) SettingsStore.get(new Z7Setting(
                                (short) 0, 0, 11));
                // The setting must be present as a Short and holds minutes: 5 gives 300000 ms. A
                // value of 0 locks on every check, since any non-negative gap reaches it.
                final int nAutoLockMillis = sAutoLockMinutes.shortValue() * 60000;

                if (inactivePeriod >= nAutoLockMillis) {
                        ScreenBase.lockScreen();
                        requestLogin();
                }
        }

        /**
         * Acts only with background support: when the inactivity timer exists, accounts are
         * present and the service manager setting is on, the user is asked through ExitConfirm
         * whether to send pending changes; otherwise the app is minimised.
         */
        public static void exitApp() {
                if (Config.backgroundSupported) {
                        if (SyncDataStore.inactivityTimer != null
                                        && settings.accounts.count() != 0
                                        && getServiceManager().isSettingEnabled()) {
                                ScreenBase
                                                .showMessage(
                                                                "Du har v\u00e4ntande \u00e4ndringar. Vill du skicka dem nu?",
                                                                32,
                                                                new ExitConfirm());
                                return;
                        }
                        Z7Socrates.minimize();
                }
        }

        /**
         * Unregisters any previously registered push connection.
         */
        private static void releasePushConnection() {
                final Integer storedPort = (Integer) session()
                                .getStoreValue(6);
                if (storedPort != null && storedPort.intValue() > 0) {
                        try {
                                PushRegistry.unregisterConnection(new StringBuffer()
                                                .append(MailApp.triggerProtocol).append(storedPort.toString())
                                                .toString());
                        } catch (final SecurityException e) {
                                // A refused unregistration is only logged, and the caller goes on.
                                Logger.error(
                                                new StringBuffer()
                                                                .append("SDCC Failed to unregister push connection '")
                                                                .append(MailApp.triggerProtocol)
                                                                .append(storedPort.toString()).append("'")
                                                                .toString(), e);
                        }
                }
        }

        /**
         * Registers the application for SMS triggers at the PushRegistry, trying
         * ports from 4010 upwards.
         * 
         * @return true if registration was done, otherwise false
         */
        private static boolean registerSmsTriggers() {
                Logger.notice("SDCC Registering SMS Triggers...");
                try {
                        int port;
                        // Ports 4010 to 4996 are tried in turn, 987 in all. An IOException, such
                        // as a taken port, moves on to the next one; ConnectionNotFoundException
                        // means the protocol is unsupported and ends the search at once. The
                        // successful port is saved as store value 6 for getSmsPort and
                        // releasePushConnection.
                        for (port = 4010; port < 4997; port++) {
                                try {
                                        Logger
                                                        .notice(new StringBuffer()
                                                                        .append("SDCC Trying port:").append(port)
                                                                        .toString());
                                        PushRegistry
                                                        .registerConnection(new StringBuffer()
                                                                        .append(MailApp.triggerProtocol)
                                                                        .append(port).toString(),
                                                                        "com.seven.client.Z7Socrates", "*");
                                        session().setStoreValue(
                                                        6, new Integer(port)); // remember the port
                                        break;
                                } catch (final ConnectionNotFoundException e) {
                                        Logger
                                                        .trace(new StringBuffer()
                                                                        .append("SDCC SMS Triggers not supported with protocol '")
                                                                        .append(MailApp.triggerProtocol).append("'")
                                                                        .toString());
                                        return false;
                                } catch (final IOException e) { // port in use
                                        // probably. Try another.
                                }
                        }
                        // port reaches 4997 only when every attempt in the loop failed.
                        if (port == 4997) {
                                Logger.trace("SDCC No free port for SMS Triggers");
                                return false;
                        }
                        Logger
                                        .notice(new StringBuffer()
                                                        .append("SDCC SMS Triggers registered to port:")
                                                        .append(port).toString());
                        return true;
                } catch (final SecurityException e) {
                        Logger
                                        .trace(new StringBuffer()
                                                        .append("SDCC Not allowed to register SMS Triggers with protocol '")
                                                        .append(MailApp.triggerProtocol).append("'").toString());
                        return false;
                } catch (final Exception e) {
                        Logger.trace("SDCC Unexpected error with SMS Triggers registration",
                                        e);
                        return false;
                }
        }

        /**
         * Checks if a wakeup alarm time was stored and whether it has already
         * passed. The stored time is cleared.
         * 
         * @return true if registered alarm time is in the past, otherwise false
         */
        private static boolean wakeupAlarmPending() {
                try {
                        // Store value 1 holds the alarm time saved by shutdownApplication. It is
                        // cleared before the comparison, so only the first check after a wakeup
                        // can report it. Example: saved 1000 with now 1200 returns true; saved
                        // 1500 returns false.
                        final Long storedAlarmTime = (Long) AccountManager.instance
                                        .getStoreValue(1);
                        if (storedAlarmTime == null)
                                return false;
                        final long alarmTime = storedAlarmTime.longValue();
                        Logger.warn(new StringBuffer().append(
                                        "SDCC Previously scheduled startup time was ")
                                        .append(formatTime(alarmTime)).toString());
                        AccountManager.instance.setStoreValue(
                                        1, null);
                        final long currentTime = System.currentTimeMillis();
                        return (alarmTime > currentTime) ? false : true;
                } catch (final Exception x) {
                        Logger.notice(new StringBuffer().append(
                                        "SDCC Alarm shutdown RS or time not found: ").append(
                                        x.toString()).toString());
                        return false;
                }
        }

        /**
         * Turns epoch milliseconds into text for log lines through the shared DateFormatter.
         */
        private static String formatTime(final long time) {
                final Date date = new Date(time);
                final DateFormatter dateFormatter = DateFormatter.getInstance();
                return dateFormatter.formatDate(date);
        }

        /**
         * Registers the autostart protocol for the main MIDlet class with filter "*". It returns
         * true also when already registered; a security refusal, an unsupported protocol or any
         * other error returns false after logging.
         */
        private static boolean registerAutostart() {
                Logger.notice("SDCC Registering autostart...");
                if (hasPushConnection("autostart://:")) {
                        Logger.notice("SDCC Autostart already registered");
                        return true;
                }
                try {
                        PushRegistry.registerConnection("autostart://:", "com.seven.client.Z7Socrates",
                                        "*");
                } catch (final SecurityException e) {
                        Logger
                                        .notice("SDCC Not allowed to register autostart with protocol 'autostart://:'");
                        return false;
                } catch (final ConnectionNotFoundException e) {
                        Logger.notice("SDCC Autostart not supported with protocol 'autostart://:'");
                        return false;
                } catch (final Exception e) {
                        Logger.trace("SDCC Unexpected error with autostart registration", e);
                        return false;
                }
                Logger.notice("SDCC Autostart registered.");
                return true;
        }

        private static boolean hasPushConnection(final String protocol) {
                final String[] existingHandlers = PushRegistry
                                .listConnections(false);
                for (int i = 0; i < existingHandlers.length; i++) {
                        if (existingHandlers[i].startsWith(protocol))
                                return true;
                }
                return false;
        }

        /**
         * With true, PushRegistry lists only connections that have input waiting, which is how
         * init tells a trigger or autostart launch from a manual one.
         */
        private static boolean hasActiveConnection(final String protocol) {
                final String[] activeHandlers = PushRegistry.listConnections(true);
                for (int i = 0; i < activeHandlers.length; i++) {
                        if (activeHandlers[i].startsWith(protocol)) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Maps the protocol prefix without regard to case: sms gives 2, datagram and wap give 3,
         * anything else 0; a null protocol leaves triggerType unchanged.
         */
        private void parseTriggerType() {
                // determine the type of trigger we are using (if any)
                if (MailApp.triggerProtocol != null) {
                        final String s = MailApp.triggerProtocol.toLowerCase();
                        if (s.startsWith("sms"))
                                triggerType = 2;
                        else if (s.startsWith("datagram"))
                                triggerType = 3;
                        else if (s.startsWith("wap"))
                                triggerType = 3;
                        else
                                triggerType = 0;
                }
        }

        /**
         * The Boolean setting must be present since booleanValue is called on it; when it is false
         * the reported type is 0, otherwise the type parsed from triggerProtocol.
         */
        public int getTriggerType() {
                final boolean running = ((Boolean) SettingsStore.get(DefaultSettings.logOptionFlag))
                                .booleanValue();
                if (running)
                        parseTriggerType();
                else
                        triggerType = 0;
                return triggerType;
        }

        /**
         * Falls back to 4010, the first port registerSmsTriggers tries, when no port has been
         * saved.
         */
        public int getSmsPort() {
                final Integer storedPort = (Integer) getStoreValue(6);
                if (storedPort != null)
                        return storedPort.intValue();
                return 4010;
        }

        /**
         * null when accountSettings is absent, otherwise the shared TRUE or FALSE constant.
         */
        public Boolean isExclusiveMode() {
                if (accountSettings == null) {
                        return null;
                }
                return accountSettings.isSettingEnabled() ? BoolValues.TRUE : BoolValues.FALSE;
        }

        /**
         * Exit is the only command, and commandAction shuts the app down for it; the title falls
         * back to text when no icon is available.
         */
        private void showIdentityError() {
                final BaseScreen view = new BaseScreen(
                                false);
                if (IconLoader.getIcon() == null)
                        view.setTitle("E-post Direkt");
                else
                        view.setIcon(IconLoader.getIcon());
                view.setText(
                                "Det g\u00e5r inte att bekr\u00e4fta enhetens identitet.",
                                false);
                view.addCommand(Commands.exit);
                view.setCommandListener(this);
                Z7Socrates.show(view);
        }

        /**
         * Uses the hardware id kept as store value 5 and passes this object to the validation
         * task.
         */
        public void revalidateMsisdn() {
                Logger.warn("SDCC Doing MSISDN revalidation");
                final String hardwareId = (String) getStoreValue(5);
                TaskScheduler.submitValidateMsisdn(hardwareId, new Validation(), this);
        }

        /**
         * The checksum is appended to the base address as the client id, the resulting address is
         * logged, and the download runs on its own thread through UpdateTask.
         */
        public void updateClient(final long checksum) {
                final String baseurl = "false";
                String clientUrl = "http://updates.example/get/client/dl.do?clientId=";

                if ("true".equals(baseurl)) {
                        clientUrl = "http://updates.example/get/client/dl.do?clientId=";
                } else {
                        clientUrl = new StringBuffer().append(clientUrl)
                                        .append(checksum).toString();
                }
                Logger.info(new StringBuffer().append(
                                "SDCC Update client with URL: ").append(clientUrl)
                                .toString());
                final UpdateTask updateTask = new UpdateTask(this,
                                clientUrl);

                Validator.startThread(updateTask);

        }

        /**
         * Tries several IMEI system properties in turn and keeps the first non-null one. If none
         * exists, store value 5 is joined with Config.buildId, and StringBuffer writes "null" for
         * a missing stored value.
         */
        public String getHardwareId() {
                String property;
                if ((property = System.getProperty("com.sonyericsson.imei")) == null) {
                        property = System.getProperty("com.sonyericsson.imei");
                }
                if (property == null) {
                        property = System.getProperty("com.nokia.mid.imei");
                }
                if (property == null) {
                        property = System.getProperty("phone.imei");
                }
                if (property == null) {
                        property = System.getProperty("IMEI");
                }
                if (property == null) {
                        property = System.getProperty("imei");
                }
                if (property == null) {
                        property = new StringBuffer().append(getStoreValue(5)).append(Config.buildId).toString();
                }
                Logger.notice("SDCC Hardware id :" + property);
                return property;
        }

        /**
         * At least one account must exist for inbox, which opens the tabs on the last account in
         * the list. Exit shuts down with wakeup; either add-account command shows a waiting alert
         * without commands and requests the connector list; other commands are ignored.
         */
        public void commandAction(Command command, Displayable displayable) {
                if (command == Commands.inbox) {
                        final ObjectSet list = settings.accounts.getAccounts();
                        showMainTabs((Account) list.get(list.size() - 1), false);
                        return;
                }
                if (command != Commands.addAccount && command != Commands.addAccountItem) {
                        if (command == Commands.exit) {
                                AccountManager.shutdown(true, true);
                        }
                        return;
                }
                final Alert alert = new Alert("V\u00e4nta...", 256, null);
                alert.setCommands((Command) null, (Command) null);
                ScreenBase.showAlert(alert);
                TaskScheduler.submitGetConnectors();
        }

        public void clearCaches() {
                ResourceStrings.clear();
        }

        /**
         * Startup continues whatever the result; an invalid result first shows the identity error
         * screen.
         */
        public void notifyMsisdnSet(boolean valid) {
                if (!valid) {
                        showIdentityError();
                        Logger.info("[SDCC Z7Socrates.notifyMSISDNSet]: sms validation failed.");
                }
                continueStartup(this);
        }

        /**
         * Auto shutdown is blocked only while flag 10, Config.eventMenuEnabled and
         * EventMenuHandler.active are all set.
         */
        protected boolean canAutoShutdown() {
                boolean allowed;
                if (!(allowed = !FlagTable.flags[10] || !Config.eventMenuEnabled || !EventMenuHandler.active)) {
                        Logger.notice("SDCC Auto shutdown prevented by EventMenu");
                }
                return allowed;
        }

        /**
         * Deletes all record stores if stores of an older version ("s0" or "s1")
         * are present.
         * 
         * @return true if an older version was found
         */
        private static boolean isOldVersionPresent() {
                // The first pass stops at the first "s0" or "s1", so deletion lists the stores
                // again and removes each one, only logging a store it cannot delete.
                boolean found = false;
                String[] stores;
                if ((stores = RecordStore.listRecordStores()) != null) {
                        for (int i = stores.length - 1; i >= 0; i--) {
                                final String storeName = stores[i];
                                if ("s0".equals(storeName) || "s1".equals(storeName)) {
                                        found = true;
                                        break;
                                }
                        }
                }
                if (found && (stores = RecordStore.listRecordStores()) != null) {
                        for (int i = 0; i < stores.length; i++) {
                                final String storeName = stores[i];
                                try {
                                        RecordStore.deleteRecordStore(storeName);
                                } catch (final RecordStoreException e) {
                                        Logger.trace("SDCC Cannot delete store " + storeName, e);
                                }
                        }
                        return true;
                }
                return false;
        }

        /**
         * True only when a current displayable exists and is actually shown.
         */
        public boolean isDisplayShown() {
                final Displayable displayable;
                if ((displayable = Z7Socrates.getCurrent()) != null && displayable.isShown()) {
                        return true;
                }
                return false;
        }

        public String getSystemProperty(String key) {
                return System.getProperty(key);
        }

        /**
         * Reads an application property through the MIDlet kept in Z7Socrates.
         */
        public String getAppProperty(String key) {
                return ((MIDlet) Z7Socrates.midlet).getAppProperty(key);
        }

        public static boolean sendSms(String address, String text) {
                String url;
                if (!(url = address.trim()).startsWith("sms://")) {
                        url = "sms://" + url;
                }
                MessageConnection connection = null;
                try {
                        Logger.notice("SDCC Sending SMS: " + text + " to " + url);
                        connection = (MessageConnection) Connector.open(url);
                        final TextMessage message = (TextMessage) connection.newMessage("text");
                        message.setPayloadText(text);
                        connection.send(message);
                        return true;
                } catch (Exception e) {
                        Logger.trace("SDCC Exception while sending SMS to " + url, e);
                        return false;
                } finally {
                        try {
                                if (connection != null)
                                        ((Connection) connection).close();
                        } catch (IOException e) {
                                // nothing more to do
                        }
                }
        }

        public ConnectionSpec createConnectionSpec(String name, int mode) {
                return new ConnectionSpec(name, mode);
        }

        /**
         * Answers through the record store layer whether settings exist for this type and id.
         */
        public boolean hasSettings(int type, int id) {
                return unnamed.RecordStore.exists(type, id);
        }

        public SettingsWriter createSettingsWriter(int type, int id) {
                return new DeviceSettingsWriter(type, id);
        }

        /**
         * Runs the inherited shutdown first and records the wakeup choice. When a wakeup is wanted
         * and accounts exist, it registers a PushRegistry alarm and saves its time as store value
         * 1; then the optional exit action runs and notifyDestroyed comes last.
         */
        protected void shutdownApplication(boolean registerWakeup) {
                Logger.warn("SDCC shutdownApplication() and notifyDestroyed();");
                super.shutdownApplication(registerWakeup);
                MailApp.wakeupRequested = registerWakeup;
                if (registerWakeup) {
                        Logger.notice("SDCC Registering wakeup alarm...");
                        if (settings != null && settings.accounts != null) {
                                if (settings.accounts.count() <= 0) {
                                        Logger.notice("SDCC No accounts - no alarm");
                                } else {
                                        try {
                                                final long currentTime = System.currentTimeMillis();
                                                long untilReminder = 0L;
                                                if (!ReminderSettings.disabled) {
                                                        Logger.info("SDCC Wakeup time will be before next reminder time");
                                                        // With reminders enabled the alarm aims at the next
                                                        // reminder time.
                                                        untilReminder = ReminderClock.nextReminderTime() - currentTime;
                                                }
                                                // wake up within a day at the latest
                                                long wakeupTime = currentTime
                                                                + (untilReminder > 0L && untilReminder <= 86400000L ? untilReminder
                                                                                : 86400000L);
                                                // A sync due sooner than the target wins. Example: a
                                                // reminder in 7200000 ms and a sync in 1800000 ms
                                                // give an alarm 1800000 ms from now; a reminder
                                                // already past or more than a day away falls back to
                                                // the one-day limit.
                                                final long nextSync;
                                                if ((nextSync = SyncScheduler.nextSyncTime) > currentTime && nextSync < wakeupTime) {
                                                        wakeupTime = nextSync;
                                                }
                                                final long previousAlarm = PushRegistry.registerAlarm(
                                                                "com.seven.client.Z7Socrates", wakeupTime);
                                                Logger.notice("SDCC Wakeup alarm registered. Prev time: "
                                                                + formatTime(previousAlarm) + " next time:" + formatTime(wakeupTime));
                                                // The saved time lets wakeupAlarmPending recognise
                                                // the alarm launch on the next start; commit(8)
                                                // writes it out.
                                                AccountManager.instance.setStoreValue(1, new Long(wakeupTime));
                                                unnamed.RecordStore.commit(8);
                                                Logger.warn("SDCC Persisted wakeup alarm time: " + wakeupTime);
                                        } catch (Exception e) {
                                                Logger.notice("SDCC Alarm registration RS failed " + e.toString());
                                        }
                                }
                        } else {
                                Logger.notice("SDCC App is exiting before initialization - no alarm");
                        }
                }
                // The exit action runs only when one is configured, just before the MIDlet is
                // destroyed.
                if (Config.exitAction != null && Config.exitAction.length() > 0) {
                        ExitAction.perform();
                }
                ((MIDlet) midletInstance).notifyDestroyed();
        }

        /**
         * Same pending-change test as exitApp; when it holds, the wakeup choice is kept for
         * getWakeupFlag and ProgressCommandHandler handles the answer, otherwise shutdown starts
         * at once.
         */
        protected void requestExit(boolean registerWakeup) {
                if (SyncDataStore.inactivityTimer != null && settings.accounts.count() != 0
                                && getServiceManager().isSettingEnabled()) {
                        MailApp.wakeupRequested = registerWakeup;
                        ScreenBase.showMessage("Du har v\u00e4ntande \u00e4ndringar. Vill du skicka dem nu?", 32,
                                        new ProgressCommandHandler(this));
                        return;
                }
                AccountManager.shutdown(true, registerWakeup);
        }

        /**
         * Tasks of type 1 are ignored; any other task resumes the service on success and shows the
         * identity error on failure.
         */
        public void onTaskFinished(final Task task, final Result result) {
                if (task.getType() != 1) {
                        if (Result.isSuccess(result)) {
                                MailApp.getServiceManager().resumeService();
                                return;
                        }
                        showIdentityError();
                }
        }

        public ComponentFactory createFactory() {
                return new MidpComponentFactory();
        }

        /**
         * The build id follows "J2ME/" when set, otherwise the vendor name from getDeviceVendor
         * does.
         */
        public String getUserAgent() {
                return "J2ME/" + (Config.buildId == null ? getDeviceVendor()
                                : Config.buildId);
        }

        public String getBuildId() {
                return Config.buildId;
        }

        /**
         * Returns the name for the first vendor flag set in Config, checked in a fixed order, or
         * "Unknown" when none is set.
         */
        public String getDeviceVendor() {
                if (Config.isSonyEricsson) {
                        return "Sony Ericsson";
                } else if (Config.isLG) {
                        return "LG";
                } else if (Config.isSamsung) {
                        return "Samsung";
                } else if (Config.isSanyo) {
                        return "Sanyo";
                } else if (Config.isNokia) {
                        return "Nokia";
                } else if (Config.isMotorola) {
                        return "Motorola";
                }

                return "Unknown";
        }

        public String getPlatformName() {
                return "J2ME";
        }

        public String getUserAgentString() {
                return getUserAgent();
        }

        /**
         * The platform version is appended in parentheses only for the first vendor flag checked
         * in getDeviceVendor.
         */
        public String getProfileString() {
                final StringBuffer sb = new StringBuffer();

                sb.append("MIDP/CLDC");

                if (Config.isSonyEricsson) {
                        sb.append('(').append(Config.platformVersion).append(')');
                }

                return sb.toString();
        }

        public String getJavaVersion() {
                return "2.0/1.1";
        }

        /**
         * Package access to the MIDlet passed to the constructor.
         */
        static Z7Socrates getStaticMidlet() {
                return midletInstance;
        }

        /**
         * Returns the last wakeup choice stored by requestExit or shutdownApplication, true until
         * one of them sets it.
         */
        static boolean getWakeupFlag() {
                return wakeupRequested;
        }

}
