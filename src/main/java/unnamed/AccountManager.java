package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The application context: the static accessors the service and UI classes use, the start
 * sequence and the shutdown. MailApp is the one implementation.
 */
public abstract class AccountManager {

    /**
     * The static accessors getPlatform, getServiceManager, schedule and shutdown dereference this,
     * so it must be set before any of them runs. This class only reads it and never assigns it.
     */
    static AccountManager instance;

    /** The application as the push triggers see it. */
    static AccountManager context;

    /**
     * Null until initConnection. getAccountList and getDefaultAccount dereference it, and init
     * returns early while it is still null.
     */
    static Settings settings;

    static boolean triggeredStart;

    /**
     * Created on the first call to session(). getProperties, flushSettings and the store accessors
     * all reach it through that call.
     */
    private static Session session;

    private static TransportFactory connectionAdapter;

    private static ComponentFactory platform;

    private static LoginTask loginTask;

    private static ResourceRequest resourceRequest;

    private static SecurityMonitor securityMonitor;

    private static NetworkMonitor networkState;

    private static AccountInfo primaryAccount;

    /**
     * Read and set only under the class lock in shutdown, so cleanup and shutdownApplication run
     * at most once.
     */
    private static boolean shuttingDown;

    protected boolean exiting;

    /**
     * One timer thread runs every task given to schedule. shutdownApplication cancels it, and
     * java.util.Timer rejects tasks scheduled after that.
     */
    protected Timer pollTimer = new Timer();

    protected Logger logger;

    /** The exclusive account, if one is set. */
    protected Account accountSettings;

    protected AccountManager() {
        context = this;
    }

    public static AccountManager getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static Session session() {
        if (session == null)
            session = new Session();
        return session;
    }

    public static ConnectorSettings getProperties() {
        return session().store;
    }

    public static void flushSettings() {
        session().save();
    }

    public static AccountList getAccountList() {
        return settings.accounts;
    }

    public static Account getDefaultAccount() {
        return settings.defaultAccount();
    }

    public static AccountInfo getPrimaryAccount() {
        if (primaryAccount == null)
            primaryAccount = new AccountInfo();
        return primaryAccount;
    }

    public static NetworkMonitor getNetworkState() {
        if (networkState == null)
            networkState = new NetworkMonitor();
        return networkState;
    }

    public static TransportFactory getConnectionAdapter() {
        return connectionAdapter;
    }

    public static LoginTask getLoginTask() {
        if (loginTask == null)
            loginTask = new LoginTask();
        return loginTask;
    }

    public static ResourceRequest getResourceRequest() {
        if (resourceRequest == null)
            resourceRequest = new ResourceRequest();
        return resourceRequest;
    }

    public static SecurityMonitor getSecurityMonitor() {
        if (securityMonitor == null)
            securityMonitor = new SecurityMonitor();
        return securityMonitor;
    }

    public static ComponentFactory getPlatform() {
        // Built by the subclass through createFactory on the first call, so instance must already
        // be set.
        if (platform == null)
            platform = instance.createFactory();
        return platform;
    }

    /** The account whose service settings rule the app: the exclusive account, else the default one. */
    public static Account getServiceManager() {
        // accountSettings is set by init only when the default account has its setting enabled.
        // Otherwise this is the default account, which may be null.
        return instance.accountSettings != null ? instance.accountSettings : settings.defaultAccount();
    }

    public static void schedule(TimerTask task, long delay) {
        instance.pollTimer.schedule(task, delay);
    }

    /**
     * With fixedRate, runs that were missed are caught up against the first start time. Without
     * it, each run waits period after the previous one ended.
     */
    public static void schedule(TimerTask task, long delay, long period, boolean fixedRate) {
        if (fixedRate)
            instance.pollTimer.scheduleAtFixedRate(task, delay, period);
        else
            instance.pollTimer.schedule(task, delay, period);
    }

    /**
     * Ends the application. Unconfirmed, the app first asks about pending changes (requestExit);
     * confirmed, it cleans up and exits, registering the wake-up alarm if asked. Runs once.
     */
    public static void shutdown(boolean confirmed, boolean registerWakeup) {
        // The unconfirmed path returns before the once-only guard, so asking to exit can happen
        // any number of times.
        if (!confirmed) {
            instance.requestExit(registerWakeup);
            return;
        }
        // Check and set under one lock, so a second confirmed call returns without cleaning up
        // again.
        synchronized (AccountManager.class) {
            if (shuttingDown)
                return;
            shuttingDown = true;
        }
        // Set before cleanup, so cleanup and shutdownApplication see the app as exiting.
        instance.exiting = true;
        instance.cleanup();
        instance.shutdownApplication(registerWakeup);
    }

    /** The start entry: splash, upgrade of old data, content handler and init, off the UI thread. */
    public final void start() {
        // Records the starting thread's name as the UI thread before the worker thread below is
        // started.
        UiFacade.registerUiThreadName(Thread.currentThread().getName());
        // This build's features: folder selection (3), new-mail and event alerts (10), attachments (15).
        FlagTable.flags[3] = FlagTable.flags[10] = FlagTable.flags[15] = true;
        ServiceEventHandler handler = new ServiceEventHandler();
        UiFacade.setHandler(handler);
        ScreenBase.init(com.seven.client.Z7Socrates.midlet, handler);
        ScreenBase.activity = new Runnable() {
            public void run() {
                session().flushChanges();
            }
        };
        UiFacade.setWizardHost(ListenerRegistry.getChangeListener());
        // The four steps run in this order on one worker thread, which keeps the UI thread free.
        // init comes last so it sees whatever checkUpgrade migrated.
        new Thread() {
            public void run() {
                showSplash();
                checkUpgrade();
                initContentHandler();
                init();
            }
        }.start();
    }

    public void initConnection(SocketClient client, TransportFactory factory) {
        settings = new Settings();
        connectionAdapter = factory;
        factory.setClient(client);
        // Registering the LogRelay for account 0 under LOG lets the relay's requests for the
        // client log reach it.
        new TaskScheduler(new ConnectionManager(factory)).start();
        TaskScheduler.getConnectionManager().register((byte) 0, null, ConnectionManager.LOG, new LogRelay());
    }

    /**
     * Loads the settings again when old data was migrated into the stores after initConnection,
     * and brings up each stored account: its settings handler and its data stores.
     */
    protected void init() {
        // Settings are built again only when migrated data was loaded. A null settings, meaning
        // initConnection has not run, leaves every account uninitialised.
        if (isSettingsLoaded())
            settings = new Settings();
        if (settings == null)
            return;
        ElementArray accounts = settings.accounts.list();
        while (accounts.hasNext()) {
            Account account = (Account) accounts.next();
            account.initServiceHandler();
            account.initialize();
        }
        Account exclusive = settings.defaultAccount();
        // The default account is exclusive only if it exists and has the setting enabled. Null
        // makes getServiceManager fall back to the default account.
        accountSettings = exclusive != null && exclusive.isSettingEnabled() ? exclusive : null;
    }

    protected void shutdownApplication(boolean registerWakeup) {
        // The timer stops first so no poll task starts while the scheduler shuts down. Settings
        // are flushed last so changes made by the earlier steps are saved.
        pollTimer.cancel();
        TaskScheduler scheduler = TaskScheduler.getInstance();
        if (scheduler != null)
            scheduler.shutdown();
        flushSettings();
    }

    /** Stores the generic info read from an old record store in the property table. */
    public void saveGenericInfo(ConnectorSettings info) {
        // A null info leaves the properties untouched and saves nothing.
        if (info == null)
            return;
        getProperties().setAll(info);
        flushSettings();
    }

    /** Goes on after the phone number was validated: the accounts are synced again. */
    public void continueStartup(MailApp app) {
        // With no accounts, no refresh is submitted.
        if (settings.accounts.count() > 0)
            TaskScheduler.submitRefreshAll(null, true);
    }

    /** Shows the PIN lock when a PIN (setting 0/0/-2) is stored; false when there is none to ask for. */
    public boolean requestLogin() {
        Object pin = SettingsStore.get(new Z7Setting((short) 0, 0, -2));
        // A lock is shown only for a non-empty String. Any other stored value means there is no
        // PIN.
        if (pin instanceof String && ((String) pin).length() > 0) {
            // At start the tabs were just handed to the display, which may still report the splash.
            new PinLockScreen(ScreenBase.splashShowing && instance instanceof MailApp ? ((MailApp) instance).tabs
                    : com.seven.client.Z7Socrates.getCurrent()).show();
            return true;
        }
        return false;
    }

    public Object getStoreValue(int key) {
        return session().getStoreValue(key);
    }

    public void setStoreValue(int key, Object value) {
        session().setStoreValue(key, value);
    }

    public Object getSetting(int key) {
        return getStoreValue(key);
    }

    public void setSetting(int key, Object value) {
        setStoreValue(key, value);
    }

    public void saveAccount(Account account) {
        getAccountList().update(account);
    }

    /** True while migrated data waits for the accounts' first refresh. */
    public boolean isAwaitingRefresh() {
        // The same condition that makes init rebuild the settings.
        return isSettingsLoaded();
    }

    public boolean isBusy() {
        TaskScheduler scheduler = TaskScheduler.getInstance();
        // False before a scheduler exists, and when its queue is empty.
        return scheduler != null && scheduler.getTaskCount() > 0;
    }

    /** Selects the account (null: the first one) and shows its tab when asked. */
    public void activate(Account account, boolean show) {
        AccountList list = getAccountList();
        list.select(account != null ? account : list.getFirst());
        if (show)
            showMainTabs(list.getSelected(), false);
    }

    protected abstract void showSplash();

    protected abstract void checkUpgrade();

    protected abstract void initContentHandler();

    protected abstract void cleanup();

    protected abstract boolean canAutoShutdown();

    protected abstract void requestExit(boolean registerWakeup);

    public abstract ComponentFactory createFactory();

    public abstract boolean isSettingsLoaded();

    public abstract void showMainTabs(Account account, boolean atStartup);

    public abstract void checkInactivity();

    public abstract boolean isDisplayShown();

    public abstract String getHardwareId();
}
