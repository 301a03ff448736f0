/*
 * Drives the calendar application: a single instance made by forAccount binds to an account's
 * calendar store, picks a view, and routes commands, form-item events and dialog answers to
 * screens. Views are held as integers in a small stack (displayStack with stackDepth). switchView
 * builds each screen and pushes it, while popViews and pushView trim the stack and can re-show
 * what is left. Shared fields such as selectedDate, agendaSelection and calendarStore link the
 * month, day list, details, edit and attendee screens. Sync events and stop requests go into
 * pendingMessages for a loader thread started once, and refreshSignal is switched by showNotify
 * and hideNotify.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Screen for the full device application Calendar.
 */
public final class CalendarManager
    extends ScreenBase
    implements SyncMapListener, AttachTarget, ResultCallback, CommandListener
{
    // Screens within this application.
    private static final int VIEW_NONE                      = 0;
    /**
     * These values are the entries of displayStack and the switch keys of switchView,
     * commandAction and the key and paint handlers; VIEW_NONE (0) marks an emptied slot.
     */
    private static final int VIEW_AGENDA_LIST               = 1;
    private static final int VIEW_DETAILS_LIST              = 2;
    private static final int VIEW_MESSAGE_DETAILS           = 3;
    private static final int VIEW_EDIT_EVENT                = 4;
    private static final int VIEW_GO_TO                     = 5;
    private static final int VIEW_ATTENDEES                 = 6;
    /**
     * No constant has the value 7; hasSameNativeId matches 7 as a literal and compares it against
     * form item 1000.
     */
    private static final int VIEW_INACTIVE_CALENDAR         = 8;
    private static final int VIEW_GO_TO_DATE                = 9;

    // Busy-status values in the order of STATUS_LABELS.
    private static final int[] REPEAT_ORDER     = { 2, 0, 1, 3 };

    // Labels of the "show time as" choices.
    private static final String[] STATUS_LABELS =
    {
        "Ledig",
        "Upptagen",
        "Fr\u00e5nvarande",
        "Prelimin\u00e4rt"
    };

    // Thread used to run time-consuming operations outside the main UI thread.
    private Thread loaderThread;

    // Cleared when the loader thread should stop.
    private boolean ready = true;

    // Utilities used on the main UI thread for scheduling background tasks.
    private static int[] refreshSignal = new int[1];
    /**
     * Queue shared with the loader thread. enqueueMessage adds sync events under the vector's own
     * monitor, and detachAccount queues a null entry after clearing ready. The UI side empties it
     * when the month view, a day list or the settings screen is opened.
     */
    private final Vector pendingMessages = new Vector();
    /**
     * Read and set by the refresh task through getRefreshTask and setRefreshTask; cancelRefresh
     * cancels it and drops the reference before every view switch and on detach.
     */
    private RefreshTask refreshTask;

    // Details for the currently selected account.
    private Account currentAccount;
    /**
     * Null whenever the calendar cannot be used: loadAccount sets it only for an account with the
     * calendar enabled, and showInactiveView clears it. isReady treats null as not ready.
     */
    private CalendarStore calendarStore;

    // Current view stack.
    private int stackDepth;
    /**
     * Created with 8 slots on the first pushView, and stackDepth indexes the top entry. At most 8
     * views can be stacked, and slot 0 holds the base view set by pushView, because popViews stops
     * at depth 0.
     */
    private int[] displayStack;

    // Screen to return to from the details view.
    private Displayable currentScreen;

    // Whether the app is currently visible.
    private boolean wasVisible = false;

    // Calendar view and the event selection of the agenda.
    private CalendarView agendaList;
    /**
     * Events of selectedDate plus the index of the chosen one. Each day list rebuilds it, and the
     * details and edit views read it. It is set to null when the month view or the settings screen
     * is opened.
     */
    private EventSelection agendaSelection;

    // Set once the manager has been started.
    private static boolean dirty;

    // Date currently being displayed.
    private Date selectedDate;

    // The singleton application instance.
    private static CalendarManager instance;

    /**
     * Constructs a new CalendarManager instance.
     * Don't call this directly!
     * Use {@link #forAccount}.
     */
    private CalendarManager()
    {
        super();
        // refreshSignal is static, so creating the instance resets the shared signal to 0 until
        // showNotify sets it to 1.
        refreshSignal[0] = 0;
    }

    /**
     * Entry point for using CalendarManager.
     *
     * @param acc account in question; null signals the default account
     * @return an instance of the app
     */
    static synchronized CalendarManager forAccount(Account acc)
    {
        // Creates the single instance lazily; the method is synchronized on the class, so two
        // callers cannot create two instances.
        if (instance == null)
        {
            instance = new CalendarManager();
        }

        // Nothing to do if the manager is already attached to this account.
        if (acc != null && acc.equals(instance.currentAccount))
        {
            return instance;
        }

        // The nested lock on the instance makes the detach and account swap atomic with the
        // instance's synchronized methods, such as loadAccount and commandAction.
        synchronized(instance)
        {
            // Passing false drops the old store's listener and any refresh task but leaves the
            // loader thread running, so a change of account reuses the same thread.
            instance.detachAccount(false);

            // Only the field is set here; the store and view for this account are loaded by
            // loadAccount when the screen next turns visible. A null account makes loadAccount
            // fall back to the first account with the calendar service.
            instance.currentAccount = acc;
            if (instance.loaderThread == null)
            {
                // ready is set before the thread starts; detachAccount(true) clears it, and
                // isRunning exposes it to the loader task.
                instance.ready = true;
                instance.loaderThread = Validator.startThread(new CacheUpdateTask(instance));
            }
        }

        // Refresh the calendar in the background.
        TaskScheduler.submitRunnable(new RefreshTask(instance), "CalMgr.start.refresh");

        // Marks that the manager has been started at least once; no shown code clears it.
        dirty = true;
        return instance;
    }

    /**
     * Whether the manager has been started.
     *
     * @return dirty state of the application
     */
    static boolean isDirty()
    {
        return dirty;
    }

    /**
     * Notification of a visibility state change.
     */
    protected final synchronized void onVisibilityChanged(int state, boolean visible)
    {
        // Only a change from hidden to visible reloads the account, and repeated visible
        // notifications do nothing. The settings command clears wasVisible so the account is
        // reloaded when the screen is shown again.
        if (visible && !wasVisible)
        {
            loadAccount(currentAccount, true);
        }
        wasVisible = visible;
    }

    /**
     * Loads the specified account and shows the matching view.
     *
     * @param acc           user account to load
     * @param startDisplay  not used
     */
    private synchronized void loadAccount(Account acc, boolean startDisplay)
    {
        // The given account is stored first, then replaced when it is null or has no calendar.
        currentAccount = acc;
        if (currentAccount == null || !currentAccount.isCalendarEnabled())
        {
            Settings settings = AccountManager.getSettings();

            // Assume users will prefer the first Account that supports calendar.
            ObjectSet validAccounts = new ObjectSet();
            // Walks the configured accounts in list order and keeps those with service 257
            // enabled; the first one kept wins. With none, currentAccount stays as passed,
            // possibly null, and the inactive view follows.
            for (ElementArray eIter = settings.accounts.list(); eIter.hasNext(); )
            {
                Account cr = (Account)eIter.next();
                if (cr.isServiceEnabled((short)257))
                {
                    validAccounts.add(cr);
                }
            }
            if (!validAccounts.isEmpty())
            {
                currentAccount = ((Account)validAccounts.elementAt(0));
            }
        }

        // Save the store for the currently active account.
        calendarStore = null;
        // The store is looked up only when the account reports its calendar enabled; otherwise
        // calendarStore stays null and isReady later fails.
        if (currentAccount != null)
        {
            if (currentAccount.isCalendarEnabled())
            {
                calendarStore = (CalendarStore)
                    currentAccount.getDataStores().getDataStore(257);
            }
            if (calendarStore != null)
            {
                // As the store's listener this instance receives sync events in onSyncEvent;
                // detachAccount removes it again.
                calendarStore.listener = this;
                SecurityMonitor securityManager = AccountManager.getSecurityMonitor();
                if (securityManager != null)
                {
                    securityManager.register(this);
                }
            }
        }

        // Commands pressed on the home screen now reach commandAction.
        setCommandListener(this);

        // 0 if the store holds too much data, 1 if it is usable, -1 if not ready.
        int state = -1;
        // The assignment sits inside the condition, so state is written only when isReady(true)
        // passes. A missing store or an account without a calendar leaves it at -1, while a ready
        // store sets 0 on low storage or 1 otherwise. Only 1 opens the month view.
        if (isReady(true) && (state = calendarStore.isLowStorage() ? 0 : 1) == 1)
        {
            // The stack is reset with the month view as base and selectedDate is set before
            // switchView, because the month case reads selectedDate to position its view.
            pushView(VIEW_AGENDA_LIST);
            selectedDate = Validator.startOfDay(null);
            switchView(VIEW_AGENDA_LIST, null);
            return;
        }

        // With null data this runs showInactiveView, which sets calendarStore to null. The second
        // half of the next test is therefore false here, and the message appears only when state
        // is 0.
        switchView(VIEW_INACTIVE_CALENDAR, null);
        if (state == 0 || (calendarStore != null && calendarStore.isLowStorage()))
        {
            ScreenBase.showMessage(
                "F\u00f6r m\u00e5nga kalenderdata. Minska antalet dagar du vill ha p\u00e5 telefonen och ange kalendern igen.",
                512, null);
        }
    }

    /**
     * Gets whether this application is ready to run.
     *
     * @param ignoreMaxObjects  true if readiness check should ignore max objects exceeded
     * @return flag indicating if this app is already loaded with an account
     */
    public final synchronized boolean isReady(boolean ignoreMaxObjects)
    {
        // Ready means a store is held, the account exists with its calendar enabled, and, unless
        // ignoreMaxObjects is true, the store does not report low storage. Example: a store with
        // low storage gives true for isReady(true) but false for isReady(false), the form
        // paintView uses.
        return !(calendarStore == null
            || (!ignoreMaxObjects && calendarStore.isLowStorage())
            || currentAccount == null
            || !currentAccount.isCalendarEnabled());
    }

    /**
     * Peeks for whichever view is currently active.
     *
     * @return the top of the current view stack
     */
    private final int currentView()
    {
        // Before the first pushView the stack is null and VIEW_NONE is returned, so every switch
        // on the current view takes its default branch.
        return displayStack == null || stackDepth < 0 ? VIEW_NONE : displayStack[stackDepth];
    }

    /**
     * Sets the bottom view of the display stack. If previous views
     * were set, they are removed.
     *
     * @param view the view at the bottom of the stack
     */
    private void pushView(int view)
    {
        // When more than the base entry is stacked, popViews clears entries from the top down to
        // the view in slot 1 without re-showing anything. The depth is then set to 0, so only the
        // new base view can be reached.
        if (displayStack == null)
        {
            displayStack = new int[8];
        }
        else if (stackDepth > 0)
        {
            popViews(displayStack[1], false);
        }
        displayStack[0] = view;
        stackDepth = 0;
    }

    /**
     * Pops views off the stack down to and including the given view.
     *
     * @param begin      view to pop up to, or VIEW_NONE to pop a single view
     * @param applyLast  true to show the view left on top afterwards
     */
    private void popViews(int begin, boolean applyLast)
    {
        // The loop stops at depth 0, so slot 0 is never popped, and each popped slot is reset to
        // VIEW_NONE. Example: stack [1,2,3] with begin 2 pops 3, then 2, and stops at depth 0;
        // with begin VIEW_NONE only 3 is popped.
        while (stackDepth > 0)
        {
            int oldView = displayStack[stackDepth];
            displayStack[stackDepth] = VIEW_NONE;
            --stackDepth;

            if (begin == VIEW_NONE || begin == oldView)
            {
                break;
            }
        }

        // The remaining view is shown again through switchView, so it is rebuilt from the current
        // state.
        if (applyLast)
        {
            switchView(displayStack[stackDepth], null);
        }
    }

    /**
     * Pushes a new displayable view onto the stack.  If the view is already on
     * the display stack, all dialogs above it will be closed.
     *
     * @param form      displayable view to be pushed
     * @param view      numeric view identifier
     */
    private boolean pushDisplay(Displayable form, int view)
    {
        // When the view is already stacked, everything from the top down to and including that
        // entry is popped first, so a view appears at most once. Example: pushing 2 onto [1,2,3]
        // pops back to [1] and then pushes, which gives [1,2].
        for (int i = stackDepth; i >= 0; --i)
        {
            if (displayStack[i] == view)
            {
                popViews(view, false);
                break;
            }
        }

        // With 8 slots the highest index is 7. When the top is already at 7 the push does not
        // happen, the form is not shown, an error is logged and false is returned.
        if (stackDepth < displayStack.length - 1)
        {
            displayStack[++stackDepth] = view;
            Z7Socrates.show(form);
            return true;
        }
        Logger.error(
            "CalendarManager display stack too small.");
        return false;
    }

    /**
     * Switch between screens within the application.
     * @param view to switch to
     * @param data to use in the new screen
     */
    private void switchView(int view, Object data)
    {
        try
        {
            // Every switch first cancels a pending refresh task and resets the shared screens, so
            // work tied to the previous view does not run against the new one.
            cancelRefresh();
            ScreenBase.resetScreens();

            switch (view)
            {
            case VIEW_AGENDA_LIST:
            {
                // The month view is created once and reused; later entries only give it the home
                // screen as parent again.
                if (agendaList == null)
                {
                    agendaList = new CalendarView(
                        homeScreen,
                        new Command[] { Commands.viewDay },
                        Commands.viewDay,
                        this);
                }
                else
                {
                    agendaList.setParent(homeScreen);
                }

                // Opening the month view discards any messages still queued for the loader.
                pendingMessages.removeAllElements();

                // No selection until the events are loaded.
                agendaSelection = null;
                // Marked days come from the store for the current time zone. A null store throws
                // here, and the catch at the end reports it through handleError.
                agendaList.setEvents(
                    calendarStore.getBusyDays(
                        Validator.getTimeZone()));
                // Commands are rebuilt from scratch each time; Exit is added only when
                // Config.exitEnabled is set.
                resetCommands();   // clear extra commands
                addCommand(Commands.previousMonth);
                addCommand(Commands.nextMonth);
                addCommand(Commands.newScreen);
                addCommand(Commands.syncNow);
                addCommand(Commands.generalSettings);
                addCommand(Commands.back);

                if (Config.exitEnabled)
                {
                    addCommand(Commands.exit);
                }
                addCommand(Commands.about);

                agendaList.setDate(selectedDate);
                // pushView leaves the month view as the only stacked view, so Back and Close from
                // later screens pop down to it.
                pushView(VIEW_AGENDA_LIST);
                Z7Socrates.show(homeScreen);
            }
            break;
            case VIEW_DETAILS_LIST:
            {
                AgendaScreen agenda = new AgendaScreen(homeScreen, Commands.back);
                agenda.setCommandListener(this);

                boolean empty = true;
                TimeZone zone = Validator.getTimeZone();
                // range holds the start and end of the calendar window kept on the device,
                // computed for zone.
                Date[] range = Account.getDateRange(zone, false);

                // Only dates inside the calendar range are available on the device.
                if (selectedDate.getTime() >= range[0].getTime() - 3600000L
                    && selectedDate.getTime() < range[1].getTime() - 3600000L)
                {
                    pendingMessages.removeAllElements();
                    // The event selected before this rebuild is kept so that the new list can
                    // select it again.
                    Message selected = agendaSelection != null ? agendaSelection.getSelected() : null;
                    ObjectSet events = calendarStore.getApptsForDay(selectedDate, zone);

                    // Keep the previously selected event selected.
                    int index;
                    if (selected != null)
                    {
                        Integer nativeId = selected.getNativeId();
                        // Occurrences of a recurring event share one native ID, so a recurring
                        // event must also match on the date under 1055766.
                        boolean recurring = selected.getBoolean(1055772, false);
                        Date recurrenceId;
                        if (recurring)
                        {
                            recurrenceId = selected.getDate(1055766);
                        }
                        else
                        {
                            recurrenceId = null;
                        }
                        if (nativeId != null && (!recurring || recurrenceId != null))
                        {
                            // Searches from the end. When nothing matches, the loop leaves index
                            // at -1, the same value used when the IDs are missing; having no
                            // earlier selection starts at 0 instead.
                            for (index = events.size() - 1; index >= 0; index--)
                            {
                                Message event = (Message)events.elementAt(index);
                                if (nativeId.equals(event.getNativeId()))
                                {
                                    if (!recurring)
                                    {
                                        break;
                                    }
                                    if (recurrenceId.equals(event.getDate(1055766)))
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            Logger.warn(
                                "Event has no native ID, or recurring event has no recurrence ID: " + selected);
                            index = -1;
                        }
                    }
                    else
                    {
                        index = 0;
                    }

                    agendaSelection = new EventSelection(events, index);
                    // An EventSelection whose events are null counts as empty.
                    int count = agendaSelection.events != null ? agendaSelection.events.size() : 0;
                    if (count == 0)
                    {
                        agenda.setEmptyText("Inga h\u00e4ndelser har schemalagts f\u00f6r det h\u00e4r datumet.");
                    }
                    else
                    {
                        empty = false;
                        agenda.setSelection(agendaSelection);
                    }
                }
                else
                {
                    agenda.setEmptyText("Dagordningen f\u00f6r det h\u00e4r datumet \u00e4r inte tillg\u00e4ngligt p\u00e5 enheten.");
                }

                // With no events only navigation and New are offered. With events, Delete, Open
                // and Go To are added, and selecting an event opens it through openScreen.
                if (empty)
                {
                    agenda.addCommand(Commands.nextDay);
                    agenda.addCommand(Commands.previousDay);
                    agenda.addCommand(Commands.goToToday);
                    agenda.addCommand(Commands.goToDate);
                    agenda.addCommand(Commands.newScreen);
                }
                else
                {
                    agenda.addCommand(Commands.delete);
                    agenda.addCommand(Commands.openScreen);
                    agenda.addCommand(Commands.goToItem);
                    agenda.setSelectCommand(Commands.openScreen);
                    agenda.addCommand(Commands.newEntry);
                }
                agenda.addCommand(Commands.back);
                agenda.addCommand(Commands.syncNow);
                agenda.addCommand(Commands.generalSettings);
                agenda.setTitle(DateText.formatDayAndTime(selectedDate));
                // An earlier day list on the stack is popped and replaced, so stepping from day to
                // day does not grow the stack.
                pushDisplay(agenda, VIEW_DETAILS_LIST);
            }
            break;
            case VIEW_EDIT_EVENT:
            {
                openEditView((Boolean) data);
            }
            break;
            case VIEW_MESSAGE_DETAILS:
            {
                MessageHeaderForm form;
                // The form is built fresh each time; its item and header lines are filled below
                // before it is pushed.
                form = new MessageHeaderForm(this);

                form.addCommand(Commands.close);
                form.addCommand(Commands.edit);
                form.addCommand(Commands.previousAppointment);
                form.addCommand(Commands.nextAppointment);
                form.addCommand(Commands.goToToday);

                form.setCommandListener(this);

                Message item = null;
                if (agendaSelection != null)
                {
                    item = agendaSelection.getSelected();
                }
                // Without a selected event nothing is pushed and the current screen stays.
                if (item == null)
                {
                    Logger.warn(
                        "launchDetailsView() can't get selected event!");
                    return;
                }
                form.item = item;

                form.setTitle(DateText.formatDayAndTime(selectedDate));

                StringBuffer sb = new StringBuffer();
                // An item holding 1055761, the attendee list that openAttendeesView reads, is
                // treated as a meeting.
                boolean meeting = item.containsKey(1055761);

                boolean recurring = item.getBoolean(
                    1055772,
                    false);

                // Print details
                if (recurring)
                {
                    String prefix = "";
                    appendDetailLine(form, 0, sb, "\u00c5terkommer:",
                        prefix.length() > 0 ? prefix : "Det h\u00e4r \u00e4r en \u00e5terkommande h\u00e4ndelse.", false);
                }

                if (meeting)
                {
                    // Response codes 3, 5 and 6 map to labels. Any other code gives a null value,
                    // which appendDetailLine skips.
                    Integer bs = item.getResponseStatus();
                    if (bs != null)
                    {
                        String status;
                        switch (bs.intValue())
                        {
                        case 3:
                            status = "Accepterat";
                            break;
                        case 5:
                            status = "Prelimin\u00e4rt";
                            break;
                        case 6:
                            status = "Inst\u00e4llt";
                            break;
                        default:
                            status = null;
                            break;
                        }
                        appendDetailLine(form, 1, sb, "Status:", status, false);
                    }
                    MailAddress orgSender = item.getOrganizer();
                    if (orgSender != null)
                    {
                        appendDetailLine(form, 2, sb, "Organisat\u00f6r:", orgSender.getDisplayName(), false);
                    }
                }

                // Passing true renders the item's time range in place of a value, so this line is
                // written even though the value is null.
                appendDetailLine(form, 3, sb, "Tid:", null, true);

                appendDetailLine(form, 4, sb, "Plats:",
                    item.getString(1055748, null), false);

                // Show a placeholder when the subject is empty.
                String str = item.getString(1055745, null);
                // A missing subject gets a placeholder, so the subject line is not skipped by
                // appendDetailLine.
                if (Validator.isEmpty(str))
                {
                    str = "<Inget \u00e4mne>";
                }
                appendDetailLine(form, 5, sb, "\u00c4mne:", str, false);

                // Notes field; mark it when the body was truncated.
                String notes = item.getString(1055746, null);
                // A null body becomes an empty string so the length comparison below works.
                if (notes == null) {
                    notes = "";
                }
                // When the full size reported for the entry under 1055747 is larger than the text
                // held, a marker is added after a blank line. Example: a full size of 2000 with
                // 500 characters held adds the marker.
                if (new DeviceInfo(
                        (ConnectorSettings)item.get(1055747)).getFullSize() > notes.length())
                {
                    // sb was used for the header lines, so it is cleared before the notes are
                    // built in it.
                    sb.setLength(0);
                    notes = sb.append(notes).append("\n\n").append("[Meddelandet trunkerades]").toString();
                }

                form.setText(notes, false);

                // Attendees are only available for meetings.
                if (meeting)
                {
                    // The form was given Edit above, so a meeting swaps Edit for Attendees. Other
                    // events never have Attendees on this fresh form and keep Edit.
                    if (!form.hasCommand(Commands.attendees))
                    {
                        form.addCommand(Commands.attendees);
                        form.removeCommand(Commands.edit);
                    }
                }
                else
                {
                    if (form.hasCommand(Commands.attendees))
                    {
                        form.removeCommand(Commands.attendees);
                        form.addCommand(Commands.edit);
                    }
                }

                // Adjust Softkeys
                int pos = agendaSelection.index;
                // Previous is hidden on the first event and Next on the last, so with a single
                // event both are hidden. Example: three events at index 2 keep Previous and drop
                // Next.
                if (pos == 0)
                {
                    form.removeCommand(Commands.previousAppointment);
                } else {
                    form.addCommand(Commands.previousAppointment);
                }
                if (pos == agendaSelection.size() - 1)
                {
                    form.removeCommand(Commands.nextAppointment);
                } else {
                    form.addCommand(Commands.nextAppointment);
                }

                form.addCommand(Commands.delete);

                form.repaint();

                // An existing details entry is popped first, so paging between events keeps one
                // details view on the stack.
                pushDisplay(form, VIEW_MESSAGE_DETAILS);
            }
            break;
            case VIEW_INACTIVE_CALENDAR:
            {
                // When transitioning to inactive view, show and do not remove the
                // exceeded max objects message.
                resetCommands();
                // With data set and the inactive view not yet current, only the too-much-data
                // message is shown, with this instance as its target. Its OK reaches
                // handleDialogResult, which then calls showInactiveView. Otherwise the inactive
                // view is shown at once.
                if (data != null && currentView() != VIEW_INACTIVE_CALENDAR)
                {
                    ScreenBase.showMessage(
                        "F\u00f6r m\u00e5nga kalenderdata. Minska antalet dagar du vill ha p\u00e5 telefonen och ange kalendern igen.",
                        512, this);
                    return;
                }
                showInactiveView();
            }
            break;
            case VIEW_GO_TO:
            {
                FormBase form = new FormBase(homeScreen);
                form.setTitle("G\u00e5 till...");

                String[] items =
                {
                    "Idag",
                    "N\u00e4sta dag",
                    "F\u00f6reg\u00e5ende dag",
                    "Specifikt datum",
                };

                // The first choice starts selected. commandAction compares the chosen text against
                // these same labels, so the two lists must match exactly.
                ChoiceItem2 choices = new ChoiceItem2("Vad vill du g\u00f6ra?",
                    items,
                    new boolean[] { true, false, false, false },
                    form.nextId(true),
                    3);

                form.addItem(0, choices);
                form.addCommand(Commands.ok);
                form.addCommand(Commands.cancel);

                // Redirect the Selection Event to go directly to ResultCallback
                choices.setListener(this);

                form.setCommandListener(this);
                pushDisplay(form, VIEW_GO_TO);
            }
            break;
            case VIEW_GO_TO_DATE:
            {
                // A copy is given to the DateField, so selectedDate is not shared with the field.
                Date date = new Date(selectedDate.getTime());

                DateField dateField = new DateField(
                    "G\u00e5 till datum",
                    DateField.DATE, Validator.getTimeZone());
                dateField.setDate(date);

                Form form = new Form("");
                form.append(dateField);
                form.addCommand(Commands.ok);
                form.addCommand(Commands.back);
                form.setCommandListener(this);
                // OK on this form sets selectedDate in commandAction; any other command pops back
                // to the view below.
                pushDisplay(form, VIEW_GO_TO_DATE);
            }
            break;

            case VIEW_ATTENDEES:
            {
                // data is the event taken from the details form by commandAction.
                Message event = (Message)data;
                openAttendeesView(event);
            }
            break;

            default:
            {
                return;
            }
            }
        }
        catch (Exception e)
        {
            // Any exception while building a view is logged and shown to the user as a message.
            handleError(e);
        }
    }

    /**
     * Launches the edit (new/modify) event screen.
     *
     * @param isNewEvent    true to create a new event, false or null to modify existing
     */
    private void openEditView(Boolean isNewEvent)
    {
        // Defaults for a new event; editing an existing event overwrites them from the selected
        // item.
        String subject = null;
        String location = null;
        String notes = null;
        boolean reminder = false;
        boolean allDay = false;
        int status = 0;

        TimeZone timeZone = Validator.getTimeZone();

        FormBase form = new FormBase(homeScreen);
        int width = form.nextId(true);

        Message item;
        String title;
        Date startTime;
        Date endTime;

        // A null flag counts as editing an existing event, since switchView passes the Boolean on
        // unchanged.
        if (isNewEvent == null || !isNewEvent.booleanValue())
        {
            // Modify existing.
            if (agendaSelection == null)
            {
                Logger.warn(
                    "Tried to edit existing Calendar event without agenda list!");

                return;
            }

            // Initialize the form with existing properties.
            item = agendaSelection.getSelected();

            title = "Redigera";

            subject = item.getString(1055745, null);
            location = item.getString(1055748, null);
            notes = item.getString(1055746, null);

            // Get busy status.
            int busyStatus = 0;
            // The busy value comes from getBusyStatus when present. Otherwise a 1 under 1055753 is
            // read as busy value 3, the reverse of the save path, which stores value 3 as status
            // flag 1.
            if (item.getBusyStatus() != null)
            {
                busyStatus = ((Integer)item.getBusyStatus()).intValue();
            }
            else if (((Integer)item.get(1055753)).intValue() == 1)
            {
                busyStatus = 3;
            }
            // Turns the busy value into a STATUS_LABELS index through REPEAT_ORDER. Example: value
            // 1 sits at index 2 of {2,0,1,3}, so the third label is preselected. A value not in
            // the table leaves index 0.
            for (int i = REPEAT_ORDER.length - 1; i >= 0; --i)
            {
                if (REPEAT_ORDER[i] == busyStatus)
                {
                    status = i;
                    break;
                }
            }
            // The difference between these two becomes the duration kept in the start field's
            // cookie.
            startTime = item.getDate(1055749);
            endTime = item.getDate(1055773);
            reminder = item.getBoolean(1055755, false);
            allDay = item.getBoolean(1055757, false);
        }
        else
        {
            // Start new.
            item = new Message();
            title = "Ny";

            // Round the current time up to the next half-hour; the event
            // lasts 30 minutes.
            Calendar cal = Calendar.getInstance(timeZone);

            // Rounds the current time up to a half hour: minutes 1–29 become :30, minutes 30–59
            // become :00 of the next hour, and :00 stays as is. Example: 10:07 gives 10:30 and
            // 10:45 gives 11:00.
            int minute = cal.get(Calendar.MINUTE);
            if (minute / 30 == 0)
            {
                if (minute != 0)
                {
                    cal.set(Calendar.MINUTE, 30);
                }
            }
            else
            {
                cal.set(Calendar.MINUTE, 0);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                cal.set(Calendar.HOUR_OF_DAY, hour + 1);
            }
            // Keeps only the time of day, in milliseconds since midnight, and adds it to
            // selectedDate, so a new event falls on the chosen day. Example: 10:30 gives
            // 10×3,600,000 + 30×60,000 = 37,800,000. The int products stay below 86,400,000, well
            // within int range.
            long std = cal.get(Calendar.HOUR_OF_DAY) * 3600000
                    + cal.get(Calendar.MINUTE) * 60000;

            startTime = new Date(selectedDate.getTime() + std);
            // 1,800,000 ms is 30 minutes, the length given to a new event.
            endTime = new Date(startTime.getTime() + 1800000L);
        }

        // Add the form items.
        form.addItem(
            1001,
            new TextFieldItem(
                width,
                "\u00c4mne:",
                subject != null ? subject : "",
                1,
                524288,
                -5,
                true));

        // The start field carries the event duration and the event itself.
        Object[] itemCookie = new Object[] { new Long(endTime.getTime() - startTime.getTime()), item };

        // Form ids 1001 to 1008 are the keys that commandAction and onResult use to read the
        // fields back, so they must stay the same in all three methods.
        TextFieldItem dateStart = new TextFieldItem(
            width,
            "Starttid",
            startTime,
            false);
        // The cookie array is shared and changed in place. Slot 0 holds the duration in
        // milliseconds as a Long, which onResult updates, and slot 1 holds the event that Save
        // writes to and hasSameNativeId compares.
        dateStart.cookie = itemCookie;
        dateStart.setListener(this);
        form.addItem(1002, dateStart);
        // All-day events lock both time fields; onResult changes this when the check box changes.
        dateStart.setEditable(!allDay);

        TextFieldItem dateEnd = new TextFieldItem(
            width,
            "Sluttid",
            endTime,
            false);
        dateEnd.setListener(this);
        form.addItem(1003, dateEnd);
        dateEnd.setEditable(!allDay);

        CheckBoxItem dayCheck = new CheckBoxItem(
            width,
            "Hela dagen",
            allDay,
            true);
        dayCheck.setListener(this);
        form.addItem(1004, dayCheck);

        TextFieldItem locationField = new TextFieldItem(
            width,
            "Plats:",
            location != null ? location : "",
            5,
            524288,
            -5,
            true);

        form.addItem(1005, locationField);

        CheckBoxItem alarm = new CheckBoxItem(
            width,
            "P\u00e5minnelse",
            reminder,
            true);
        form.addItem(1006, alarm);

        form.addItem(
            1007,
            new TextFieldItem(
                width,
                "Beskrivning",
                notes != null ? notes : "",
                10,
                524288,
                -5,
                true));

        // One flag per label with only the current status set, so exactly one choice starts
        // selected.
        boolean[] status1 = new boolean[STATUS_LABELS.length];

        status1[status] = true;

        form.addItem(1008, new ChoiceItem2(
            "Visa tid som",
            STATUS_LABELS,
            status1,
            width,
            1));

        form.setTitle(title);

        form.setCommandListener(this);
        form.addCommand(Commands.save);
        form.addCommand(Commands.cancel);
        // A new edit form replaces any earlier edit view on the stack.
        pushDisplay(form, VIEW_EDIT_EVENT);
    }

    /**
     * Launches the attendees view for the selected calendar event.
     *
     * @param item     calendar item selected from the agenda list
     */
    private void openAttendeesView(Message item)
    {
        if (item == null)
        {
            Logger.warn("launchAttendeesView: No event");
            return;
        }

        // Populate list of attendee names.
        ObjectSet attList = item.getList(1055761);

        // A missing list counts as zero attendees, and then only a message is shown and no view is
        // pushed.
        int numAttendees = attList == null ? 0 : attList.size();
        if (numAttendees == 0)
        {
            ScreenBase.showMessage(
               "Det finns inga deltagare f\u00f6r m\u00f6tet.",
                512, null);
            return;
        }

        String[] attendees = new String[numAttendees];
        int count = 0;
        for (int i = 0; i < numAttendees; ++i)
        {
            // The list is fetched again for each entry; an entry that yields no display name is
            // left out.
            ObjectSet list = item.getList(1055761);
            ConnectorSettings ce = list == null ? null : (ConnectorSettings)list.elementAt(i);
            MailAddress attSender = ce != null ? new MailAddress(ce) : null;
            String email = attSender != null ? attSender.getDisplayName() : null;

            if (email != null)
            {
                attendees[count++] = email;
            }
        }

        // When entries were skipped, the array is trimmed to the names collected. Example: 5
        // entries with 2 unnamed give 3 names.
        if (count < numAttendees)
        {
            String[] copy = new String[count];
            System.arraycopy(attendees, 0, copy, 0, count);
            attendees = copy;
        }

        // Create & display the event attendees list.
        FormBase form = new FormBase(homeScreen);

        int width = form.nextId(true);

        form.setTitle("M\u00f6tesdeltagare");
        ChoiceItem2 attendeesListUI =
            new ChoiceItem2(
                attendees,
                new boolean[count],
                width,
                3);
        // The event is stored on the list item, so hasEventWithId can match it under item id 1009
        // when a sync change arrives.
        attendeesListUI.cookie = item;
        form.addItem(1009, attendeesListUI);

        // Tell the user when only part of the attendees is shown.
        Object to = item.get(1055762);
        AttendeeSummary tov = to == null ? null : new AttendeeSummary(
            (ConnectorSettings)to);

        int orginalSize;
        // When the summary under 1055762 reports more people than the list holds, a line at
        // position 0 gives both counts. numAttendees counts list entries, unnamed ones included.
        // Example: 20 entries against a total of 50 fill in "20" and "50".
        if (tov != null && (orginalSize = tov.getTotal()) > numAttendees)
        {
            String[] msgParams = new String[] { Integer.toString(numAttendees),
                    Integer.toString(orginalSize) };
            form.addItem(0, new TextItem(
                width,
                null,
                ErrorBuilder.format("F\u00f6rsta {0} av {1} personer som visas.",
                msgParams),
                -1));
        }

        form.addCommand(Commands.closeScreen);
        form.setCommandListener(this);
        pushDisplay(form, VIEW_ATTENDEES);
    }

    /**
     * Shows the inactive calendar view.
     */
    private void showInactiveView()
    {
        // Besides showing the inactive screen, this turns the account's calendar off and drops the
        // store, so isReady stays false until loadAccount sets a store again.
        ScreenBase.resetScreens();

        if (currentAccount != null)
        {
            Account.enableCalendar(currentAccount, false);
        }
        calendarStore = null;

        addCommand(Commands.generalSettings);

        if (Config.exitEnabled)
        {
            addCommand(Commands.exit);
        }

        addCommand(Commands.about);

        // The inactive view becomes the only stacked view; refresh repaints, and paintView draws
        // the inactive text for it.
        pushView(VIEW_INACTIVE_CALENDAR);
        refresh();
    }

    /**
     * Cancels any recurring refresh task.
     */
    private void cancelRefresh()
    {
        // Does nothing when no task is held. Otherwise the task is cancelled and the reference
        // dropped, so the next view starts without it.
        if (refreshTask != null)
        {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Builds a detail line of the details form.
     *
     * @param form      details form
     * @param lineNum   line index of this detail property
     * @param sb        working string-buffer for time formatting
     * @param label     field label for this detail property
     * @param value     detail value assoc. with this detail property
     * @param time      true to render a time range
     */
    private static void appendDetailLine(MessageHeaderForm form, int lineNum, StringBuffer sb, String label,
        String value, boolean time)
    {
        // A value line is added only for a non-empty value, while a time line is always added.
        // lineNum is a fixed slot in headerLines, but lineCount counts only the lines written, so
        // a skipped slot leaves a gap in headerLines but not in the count.
        if (time || !Validator.isEmpty(value))
        {
            sb.setLength(0);
            if (!Validator.isEmpty(label))
            {
                sb.append(label).append(' ');
            }
            if (time)
            {
                // The time range is read from form.item, so form.item must be set before this
                // call.
                AgendaScreen.appendTimeRange(
                    form.item,
                    Validator.getTimeZone(),
                    sb);
            }
            else
            {
                sb.append(value);
            }
            form.lineCount++;
            form.headerLines[lineNum] = sb.toString();
        }
    }

    /**
     * Implementation of AttachTarget.
     */
    public final synchronized void handleDialogResult(Command command, Alert alert)
    {
        String label = null;
        Object cookie = null;
        try
        {
            // label and cookie are read inside the try, and the catch block closes the alert even
            // when this fails.
            label = alert.text;
            cookie = alert.getPayload();

            if (command == Commands.ok)
            {
                // == compares references. It matches because the alert was made from the same
                // string literal, and equal literals are one interned object; a text built at run
                // time would not match even with the same content.
                if (label == "Det h\u00e4r \u00e4r en \u00e5terkommande h\u00e4ndelse. Endast den aktuella f\u00f6rekomsten \u00e4ndras.")
                {
                    // Go to the edit event view
                    switchView(VIEW_EDIT_EVENT, BoolValues.FALSE);
                }
                else if (label == "Den avtalade tiden sker f\u00f6re kalenderf\u00f6nstrets b\u00f6rjan. Du kan se den p\u00e5 datorn, men inte p\u00e5 enheten."       ||
                         label == "Den avtalade tiden sker efter kalenderf\u00f6nstret. Du kan se den p\u00e5 datorn, men inte p\u00e5 enheten f\u00f6rr\u00e4n vid ett senare datum." ||
                         label == "En del av den avtalade tiden sker utanf\u00f6r kalenderf\u00f6nstret. Du kan se hela den avtalade tiden p\u00e5 datorn, men inte hela p\u00e5 enheten." ||
                         label == "Den h\u00e4r h\u00e4ndelsen har tagits bort fr\u00e5n en annan enhet. Du \u00e5terg\u00e5r automatiskt till dagordningen." ||
                         label == "En h\u00e4ndelseuppdatering har mottagits. Du \u00e5terg\u00e5r automatiskt till dagordningen. F\u00f6rs\u00f6k igen om du fortfarande vill utf\u00f6ra borttagningen." ||
                         label == "En h\u00e4ndelseuppdatering har mottagits. Du \u00e5terg\u00e5r automatiskt till dagordningen.")
                {
                    // Return to the agenda
                    switchView(VIEW_DETAILS_LIST, null);
                }
                else if (label == "F\u00f6r m\u00e5nga kalenderdata. Minska antalet dagar du vill ha p\u00e5 telefonen och ange kalendern igen.")
                {
                    // OK on the too-much-data message posted by the inactive case of switchView
                    // completes the switch to the inactive view.
                    showInactiveView();
                }
            }
            else if (command == Commands.yes)
            {
                // Confirmation to save despite a past start time or missed reminder
                if (currentView() == VIEW_EDIT_EVENT  && (cookie instanceof Object[]))
                {
                    // The reminder alert shows a formatted text that differs from its literal, so
                    // the check reads the raw literal saved in cookie slot 0 instead of
                    // alert.text. Slot 1 is the event to save.
                    Object[] tmp = (Object[]) cookie;
                    String msg = (String) tmp[0];
                    if (msg == "Starttiden f\u00f6r den avtalade tiden har redan passerats. Vill du forts\u00e4tta?"
                     || msg == "P\u00e5minnelsen om den avtalade tiden kan inte visas eftersom den p\u00e5minnelsetiden redan har varit. P\u00e5minnelsetiden \u00e4r {0} minuter f\u00f6re starttiden. Vill du forts\u00e4tta?" )
                    {
                        saveEvent((Message)tmp[1]);
                        return;
                    }
                }

                // Otherwise this confirms deleting the event in the cookie
                if (cookie == null || !(cookie instanceof Message))
                {
                    return;
                }

                if ( alert.isOpen())
                {
                    alert.dismiss();
                }
                // With status 4 the alert is closed and the account prompt shown, and the event
                // stays in the store.
                Account acc = AccountManager.getSettings().currentAccount();
                // Check password status before attempting to modify
                if (acc == null || acc.accountStatus != 4)
                {
                    // The payload is the event that the Delete command passed as cookie; the day
                    // list is then rebuilt without it.
                    calendarStore.removeAppt((Message)alert.getPayload(), false);
                    switchView(VIEW_DETAILS_LIST, null);
                }
                else
                {
                    alert.dismiss();
                    ScreenBase.showAccountPrompt(
                        ErrorBuilder.format("Du m\u00e5ste bekr\u00e4fta l\u00f6senordet f\u00f6r kontot {0}.\nVill du ange ditt l\u00f6senord nu?", new String[] { acc.accountName }),
                        acc.accountId,
                        null);
                }
            }
            else if (command == Commands.no)
            {
                alert.dismiss();
            }
        }
        catch (Exception e)
        {
            // On failure the alert is closed before the error message is shown.
            alert.dismiss();
            handleError(e);
        }
    }

    /**
     *  Implements CommandListener interface.
     *  Handles commands sent by the command buttons.
     *
     *  @param cmd      command
     *  @param disp     calling displayable
     */
    public final synchronized void commandAction(Command cmd, Displayable disp)
    {
        try
        {
            // Sync is handled before any view check, so it works from every view; it only posts a
            // wait message and queues an update check for the account.
            if (cmd == Commands.syncNow)
            {
                // Sync
                ScreenBase.showMessage("V\u00e4nta...",
                    128, null);

                TaskScheduler.submitCheckForUpdates(currentAccount, null);
                return;
            }
            else if (cmd == Commands.ok   &&
                currentView() == VIEW_GO_TO)
            {
                // Translate the selected choice into the matching command.
                String selectedButton =
                    ((ChoiceItem2)((FormBase)disp).getItem(0)).getValue();

                // Compares the chosen text with the labels offered in the Go To case of
                // switchView. Any other text falls back to today, and text other than "Idag" is
                // logged as a warning.
                if ("N\u00e4sta dag".equals( selectedButton ))
                {
                    cmd = Commands.nextDay;
                }
                else if ("F\u00f6reg\u00e5ende dag".equals( selectedButton ))
                {
                    cmd = Commands.previousDay;
                }
                else if ("Specifikt datum".equals( selectedButton ))
                {
                    cmd = Commands.goToDate;
                }
                else
                {
                    if (!"Idag".equals( selectedButton ))
                    {
                        Logger.warn(
                            "Unexpected Calendar 'Go To' selection: "+selectedButton);
                    }
                    cmd = Commands.goToToday;
                }
                // Pops the Go To form and rebuilds the view below it, usually the day list, so the
                // translated command is then handled by that view's branch.
                popViews(VIEW_NONE, true);

                //  Use the now current Displayable for the following switch statements
                disp = Z7Socrates.getCurrent();
            }

            // Each branch either handles the command and returns, or breaks to the shared handling
            // after the switch.
            switch (currentView())
            {
            case VIEW_AGENDA_LIST:
            {
                if (cmd == Commands.previousMonth)
                {
                    moveAgenda(false, false);
                }
                else if (cmd == Commands.nextMonth)
                {
                    moveAgenda(false, true);
                }
                else if (cmd == Commands.viewDay)
                {
                    selectedDate = agendaList.getDate();
                    switchView(VIEW_DETAILS_LIST, null);
                }
                else if (cmd == Commands.back)
                {
                    // Back leaves the calendar for its account's mail tab.
                    ((MenuScreen) homeScreen).selectTab(currentAccount.accountId);
                }
                // In the month view only New, settings, About and Exit go on to the shared
                // handling; every other command ends here, handled or not.
                if (cmd != Commands.newScreen
                 && cmd != Commands.newEntry
                 && cmd != Commands.generalSettings
                 && cmd != Commands.about
                 && cmd != Commands.exit)
                {
                    return;
                }
                // Fall through to default command processing.
                break;
            }

            case VIEW_DETAILS_LIST:
            {
                boolean handled = true;
                if (cmd == Commands.goToItem)
                {
                    switchView(VIEW_GO_TO, null);
                }
                else if (cmd == Commands.openScreen)
                {
                    switchView(VIEW_MESSAGE_DETAILS, null);
                }
                else if (cmd != Commands.back && cmd != Commands.up)
                {
                    handled = false;
                }
                else
                {
                    // Back or Up drops the day list and rebuilds the month view.
                    popViews(VIEW_AGENDA_LIST, true);
                }
                if (handled)
                {
                    return;
                }

                boolean previousDay;
                if (cmd == Commands.previousDay)
                {
                    previousDay = true;
                }
                else
                {
                    if (cmd != Commands.nextDay)
                    {
                        break;
                    }
                    previousDay = false;
                }
                // From a midnight, minus 20 hours (72,000,000 ms) lands in the previous day and
                // plus 28 hours (100,800,000 ms) in the next, even on a 23- or 25-hour day;
                // startOfDay then takes the start of that day.
                if (instance != null)
                {
                    long time = instance.selectedDate.getTime();
                    instance.selectedDate = Validator.startOfDay(new Date(time + (previousDay ? -72000000L : 100800000L)));
                    instance.switchView(VIEW_DETAILS_LIST, null);
                }
                break;
            }

            case VIEW_MESSAGE_DETAILS:
            {
                MessageHeaderForm details = null;

                // details stays null for any other displayable.
                if (disp != null && disp instanceof MessageHeaderForm)
                {
                    details = (MessageHeaderForm)disp;
                }

                if (cmd == Commands.attendees) // View Attendees
                {
                    switchView(VIEW_ATTENDEES, details.item);
                }
                else if ( cmd  == Commands.previousAppointment   ||
                          cmd  == Commands.nextAppointment)
                {
                    boolean handlePrevious = (cmd == Commands.previousAppointment);

                    // Paging stays inside the list. At either end the index is left unchanged and
                    // nothing is rebuilt.
                    if (instance != null && instance.agendaSelection != null)
                    {
                        int pos = instance.agendaSelection.index;

                        if (handlePrevious)
                        {
                            --pos;
                        }
                        else
                        {
                            ++pos;
                        }
                        if (pos >= 0 && pos < instance.agendaSelection.size())
                        {
                            instance.agendaSelection.index = pos;
                            instance.switchView(VIEW_MESSAGE_DETAILS, null);
                        }
                    }
                }
                else if (cmd == Commands.edit) // Edit Event
                {
                    // Check if this is a recurring event
                    ConnectorSettings item = details.item;
                    if (item != null)
                    {
                        boolean recurring = item.getBoolean(
                            1055772,
                            false);

                        // A recurring event first shows a notice with the item as cookie; its OK
                        // in handleDialogResult opens the edit view.
                        if (recurring)
                        {
                            postAlert(
                                "Det h\u00e4r \u00e4r en \u00e5terkommande h\u00e4ndelse. Endast den aktuella f\u00f6rekomsten \u00e4ndras.",
                                512,
                                this,
                                item);
                        }
                        else
                        {
                            switchView(VIEW_EDIT_EVENT, BoolValues.FALSE);
                        }
                    }
                }
                else if (cmd == Commands.backScreen)
                {
                    // currentScreen is set through setCurrentScreen.
                    Z7Socrates.show(currentScreen);
                }
                break;
            }

            case VIEW_EDIT_EVENT:
            {
                if (cmd == Commands.save)
                {
                    // Fields are read back by the ids given in openEditView, and the event is slot
                    // 1 of the start field's cookie.
                    FormBase form = (FormBase)disp;
                    TextFieldItem dateStart = (TextFieldItem)form.getItem(1002);
                    Message item = (Message)((Object[])dateStart.cookie)[1];
                    CheckBoxItem dayCheck = (CheckBoxItem)form.getItem(1004);
                    boolean allDay = dayCheck.checked;
                    Date startTime = dateStart.getDate();
                    Date endTime = ((TextFieldItem)form.getItem(1003)).getDate();
                    CheckBoxItem alarm = (CheckBoxItem)form.getItem(1006);
                    boolean reminder = alarm.checked;
                    String subject = ((TextFieldItem)form.getItem(1001)).text;
                    String location = ((TextFieldItem)form.getItem(1005)).text;
                    String notes = ((TextFieldItem)form.getItem(1007)).text;
                    // Maps the chosen label index back to a busy value. Example: index 3 gives 3
                    // and index 0 gives 2.
                    int busyStatus = REPEAT_ORDER[((ChoiceItem2)form.getItem(1008)).getSelectedIndex()];

                    // Form values are written into the item before the time checks, so the item
                    // carried by a confirmation cookie already holds them.
                    item.put(1055745, subject);
                    item.setStart(startTime);
                    item.setEnd(endTime);
                    item.put(1055757, Validator.toBooleanObject(allDay));
                    item.put(1055748, location);
                    item.put(1055755, Validator.toBooleanObject(reminder));
                    item.put(1055746, notes);

                    // Reminder minutes before the start; 15 unless the event has its own.
                    int reminderMinutes = 15;
                    if (reminder)
                    {
                        // An event that already holds 1055756 keeps its own minutes, with 15 as
                        // fallback; otherwise 15 is stored on it.
                        if (item.containsKey(1055756))
                        {
                            reminderMinutes = item.getReminderMinutes(15);
                        }
                        else
                        {
                            item.put(1055756, new Integer(15));
                        }
                    }

                    // Busy value 3 is saved as status flag 1 with no busy value, the form
                    // openEditView reads back as 3.
                    if (busyStatus == 3)
                    {
                        item.setStatusFlag(new Integer(1));
                    }
                    else
                    {
                        item.setStatusFlag(new Integer(0));
                        item.put(1055754, new Integer(busyStatus));
                    }

                    TimeZone zone = Validator.getTimeZone();
                    if (allDay)
                    {
                        // All-day events also carry the current zone under 1055771.
                        item.put(1055771, new ZoneInfo(zone));
                    }

                    // Milliseconds from now until the start; negative once the start has passed.
                    long untilStart = startTime.getTime() - Calendar.getInstance(zone).getTime().getTime();
                    if (untilStart < 0L)
                    {
                        postAlert("Starttiden f\u00f6r den avtalade tiden har redan passerats. Vill du forts\u00e4tta?",
                            32, this,
                            new Object[] { "Starttiden f\u00f6r den avtalade tiden har redan passerats. Vill du forts\u00e4tta?",
                                item });
                        break;
                    }
                    // Example: with a 15-minute reminder, a start 10 minutes away gives 600,000 <
                    // 900,000 ms and asks for confirmation. Each confirmation carries the raw text
                    // and the item, so Yes in handleDialogResult calls saveEvent.
                    if (reminder && untilStart < reminderMinutes * 60 * 1000)
                    {
                        postAlert(ErrorBuilder.format("P\u00e5minnelsen om den avtalade tiden kan inte visas eftersom den p\u00e5minnelsetiden redan har varit. P\u00e5minnelsetiden \u00e4r {0} minuter f\u00f6re starttiden. Vill du forts\u00e4tta?",
                                new String[] { Integer.toString(reminderMinutes) }), 32, this,
                            new Object[] { "P\u00e5minnelsen om den avtalade tiden kan inte visas eftersom den p\u00e5minnelsetiden redan har varit. P\u00e5minnelsetiden \u00e4r {0} minuter f\u00f6re starttiden. Vill du forts\u00e4tta?",
                                item });
                        break;
                    }
                    saveEvent(item);
                }
                break;
            }

            case VIEW_GO_TO_DATE:
            {
                if (cmd == Commands.ok)
                {
                    Form form = (Form)disp;
                    // The selected date becomes the start of the picked day, and the day list is
                    // rebuilt for it.
                    selectedDate = Validator.startOfDay(((DateField)form.get(0)).getDate());
                    switchView(VIEW_DETAILS_LIST, null);
                    return;
                }
                // Back pops the date form and rebuilds the view below it.
                popViews(VIEW_NONE, true);
                return;
            }

            default:
            {
                break;
            }
            }

            // Command processing common to all screens goes below here.
            if (cmd == Commands.about)
            {
                // Only views that break out of the switch above reach this shared handling.
                ScreenBase.showMessage(DateText.getAboutText(), 512, null);
                return;
            }

            if (cmd == Commands.exit)
            {
                ScreenBase.showMessage(DateText.getExitPrompt(), 1, null);
                return;
            }

            if (cmd == Commands.generalSettings)
            {
                // The settings screen returns to the home screen.
                FormBase _ConnectorListScreen = new SettingsDisplay();
                _ConnectorListScreen.previous = homeScreen;

                // Clear dynamic cache object here as required
                pendingMessages.removeAllElements();
                // Clearing wasVisible makes the next visible notification run loadAccount again,
                // and pushView trims the stack down to its base view.
                agendaSelection = null;
                wasVisible = false;
                pushView(displayStack[0]);
                Z7Socrates.show(_ConnectorListScreen);
            }
            else if (cmd == Commands.newScreen
             || cmd == Commands.newEntry
             || cmd == Commands.quickNewEvent)
            {
                // From the month view the new event uses the highlighted date; from other views
                // selectedDate is kept.
                if (currentView() == VIEW_AGENDA_LIST)
                {
                    selectedDate = agendaList.getDate();
                }
                switchView(VIEW_EDIT_EVENT, BoolValues.TRUE); // new event
            }
            else if (cmd == Commands.closeScreen
              || cmd  == Commands.cancel
              || cmd  == Commands.no
              || cmd  == Commands.close)
            {
                // Cancel or exit action.
                popViews(VIEW_NONE, true);
            }
            else if (cmd  == Commands.goToToday) // Goto today.
            {
                selectedDate = Validator.startOfDay(null);
                switchView(VIEW_DETAILS_LIST, null);
            }
            else if (cmd == Commands.goToDate) // Goto specific date.
            {
                switchView(VIEW_GO_TO_DATE, null);
            }
            else if (cmd == Commands.delete)
            {
                ConnectorSettings item = null;
                switch (currentView())
                {
                case VIEW_DETAILS_LIST:
                {
                    // The event comes from the screen on display for a day list and from the form
                    // for the details view; other views give no item.
                    item = ((AgendaScreen) Z7Socrates.getCurrent()).getSelectedEvent();
                    break;
                }
                case VIEW_MESSAGE_DETAILS:
                {
                    item = ((MessageHeaderForm) disp).item;
                    break;
                }
                default:
                {
                    break;
                }
                }

                if (item != null)
                {
                    String subjectStr = item.getString(1055745, null);

                    // Show a placeholder when the subject is empty.
                    if (Validator.isEmpty(subjectStr))
                    {
                        subjectStr = "<Inget \u00e4mne>";
                    }
                    // The event is the alert's cookie, and Yes in handleDialogResult removes it
                    // from the store.
                    postAlert(
                            ErrorBuilder.format("Vill du ta bort h\u00e4ndelsen {0}?", new String[] { subjectStr }),
                            2,
                            this,
                            item);
                }
                else
                {
                    Logger.warn(
                       "Can't get event in order to delete it.");
                }
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
    }

    /**
     * Pages the calendar view.
     *
     * @param isNextDate    not used
     * @param isByYearView  true to page forward, false to page back
     */
    private void moveAgenda(boolean isNextDate, boolean isByYearView)
    {
        if (isByYearView)
        {
            agendaList.pageForward(2);
        }
        else
        {
            agendaList.pageBack(2);
        }
    }

    /**
     * Saves the edited event in the calendar store and tells the user when
     * the event lies outside the calendar range kept on the device.
     */
    private synchronized void saveEvent(Message item)
    {
        // Nothing is saved without an item or a store.
        if (item == null || calendarStore == null)
        {
            return;
        }

        // Hard stop check for invalid password state
        Account acc = AccountManager.getSettings().currentAccount();
        // Status 4 stops the save and is reported through UiFacade; the edit form stays open.
        if (acc != null && acc.accountStatus == 4)
        {
            UiFacade.notifyHandlerStatus(
                acc, (byte)4, (byte)-1);
            return;
        }

        // Save the item in the store.
        Result saved;
        try
        {
            // An item holding 1051663 is written back with updateAppt; any other item is added as
            // new.
            if (item.containsKey(1051663))
            {
                // write back to an existing item.
                saved = calendarStore.updateAppt(item, false);
            }
            else
            {
                saved = calendarStore.addAppt(item);
            }
        }
        catch (Exception e)
        {
            Logger.warn(
                "Calendar event add/update failed", e);
            saved = Result.FAILURE;
        }
        // A save that failed leaves the user on the edit form, to save again or cancel.
        if (!Result.isSuccess(saved))
        {
            ScreenBase.showMessage("Det gick inte att uppdatera den lokala kalendern.", 512, null);
            return;
        }

        // Compare the event with the calendar range kept on the device.
        TimeZone zone = Validator.getTimeZone();
        // The event is checked against the same window the day list uses, here without the
        // one-hour shift.
        Date[] dateRange = Account.getDateRange(zone, false);

        long endTime = item.getDate(1055773).getTime();
        long lower = dateRange[0].getTime();

        // Example: with a window [L, U), an event ending exactly at L counts as before it, one
        // starting at U as after it, and one from L − 1 h to L + 1 h as partly outside. Each of
        // these messages has this instance as target, so its OK returns to the day list.
        if (endTime <= lower)
        {
            ScreenBase.showMessage(
                "Den avtalade tiden sker f\u00f6re kalenderf\u00f6nstrets b\u00f6rjan. Du kan se den p\u00e5 datorn, men inte p\u00e5 enheten.",
                512, this);
            return;
        }

        long startTime = item.getDate(1055749).getTime();
        long upper = dateRange[1].getTime();

        if (startTime >= upper)
        {
            ScreenBase.showMessage(
                "Den avtalade tiden sker efter kalenderf\u00f6nstret. Du kan se den p\u00e5 datorn, men inte p\u00e5 enheten f\u00f6rr\u00e4n vid ett senare datum.",
                512, this);
            return;
        }

        // Only an event that lies fully inside the window returns straight to the day list. The
        // other cases show a message first, and the OK on that message later returns to the list
        // through handleDialogResult.
        if (startTime >= lower && endTime <= upper)
        {
            switchView(VIEW_DETAILS_LIST, null);
            return;
        }

        ScreenBase.showMessage(
            "En del av den avtalade tiden sker utanf\u00f6r kalenderf\u00f6nstret. Du kan se hela den avtalade tiden p\u00e5 datorn, men inte hela p\u00e5 enheten.",
            512, this);
    }

    /**
     * Common exception processing for CalendarManager.
     *
     * @param e exception that was caught
     */
    private static void handleError(Exception e)
    {
        // Uses the exception's message, or its toString when the message is null.
        String msg = e.getMessage();
        if (msg == null)
        {
            msg = e.toString();
        }
        Logger.warn(
            "CalendarManager: handleException: msg=" + msg);
        e.printStackTrace();
        ScreenBase.showMessage(
            msg,
            4096, null);
    }

    /**
     * Handle key-press events.
     */
    protected final synchronized boolean handleKeyPress(int keyCode)
    {
        // Action processing varies by view.
        boolean consumed = false;
        // Only the month view takes raw key presses; in other views they are reported as not
        // consumed.
        switch (currentView())
        {
        case VIEW_AGENDA_LIST:
            consumed = agendaList.handleKey(keyCode);
            break;
        default:
            break;
        }
        return consumed;
    }

    /**
     * Handle key-action events.
     */
    protected final synchronized boolean handleKeyAction(int keyCode, int gameAction)
    {
        // Action processing varies by view.
        switch (currentView())
        {
        case VIEW_AGENDA_LIST:
            // Other views use the base class handling.
            return agendaList.handleKeyAction(keyCode, gameAction);
        default:
            return super.handleKeyAction(keyCode, gameAction);
        }
    }

    /**
     * Redraws the current screen.
     */
    protected final synchronized void paintView(Graphics g)
    {
        int view = currentView();
        // Only the month view is painted here, since other views are separate displayables shown
        // on their own. If the store is no longer ready, low storage included because
        // ignoreMaxObjects is false, the view switches to inactive.
        if (view != VIEW_INACTIVE_CALENDAR)
        {
            if (isReady(false))
            {
                switch (view)
                {
                case VIEW_AGENDA_LIST:
                    agendaList.paint(g, screenWidth, getScreenHeight());
                    break;
                default:
                    break;
                }
                return;
            }
            // any other view must display the inactive view
            switchView(VIEW_INACTIVE_CALENDAR, null);
            return;
        }

        int width = screenWidth;
        int height = getScreenHeight();

        // Clear the screen.
        g.setColor(15662846);
        g.fillRect(0, 0, width, height);

        Font inactiveFont = font;
        int fontHeight = inactiveFont.getHeight();

        TextWrapper itemText = new TextWrapper(
            "Kalendern \u00e4r inaktiverad.\n\nV\u00e4lj Inst\u00e4llningar om du vill aktivera den.", inactiveFont);

        // Text wraps at four fifths of the width. Example: a width of 240 gives 48 << 2 = 192.
        itemText.setWidth(
            (width / 5) << 2);

        g.setFont(inactiveFont);
        g.setColor(0);
        // Half the width as x with the HCENTER anchor centres each line.
        int indent = width >> 1;
        // Centres the text vertically.
        int y = Math.max(
            (height - (fontHeight * itemText.getLineCount())) >> 1, 0);
        // The loop only counts the lines; nextLine gives them in order.
        for (int i = itemText.getLineCount() - 1; i >= 0; --i)
        {
            g.drawString(
                itemText.nextLine(false),
                indent,
                y,
                Graphics.TOP | Graphics.HCENTER);
            y += fontHeight;
        }
    }

    /**
     * Handles showNotify events.
     */
    protected final void showNotify()
    {
        // Shown means signal 1, which wakes a waiter on refreshSignal; hideNotify sets 0.
        setRefreshState(1);
    }

    /**
     * Handles hideNotify events.
     */
    public final void hideNotify()
    {
        setRefreshState(0);
    }

    /**
     * Notification from application views of form item events.
     */
    public final synchronized void onResult(FormBase form, FormItem item, int state)
    {
        boolean doUpdate = false;

        switch (currentView())
        {
        case VIEW_EDIT_EVENT:
        {
            //  Get the relevant items on the edit form
            TextFieldItem dateStart = (TextFieldItem) form.getItem(1002);
            TextFieldItem dateEnd = (TextFieldItem) form.getItem(1003);
            CheckBoxItem dayCheck = (CheckBoxItem) form.getItem(1004);

            switch (item.getType())
            {
                // A check box state has changed.
                case -4:
                {
                    // State 8 on the all-day box toggles whether the time fields can be edited; no
                    // other check box does this.
                    if (state == 8 && item == dayCheck)
                    {
                        boolean allDay = dayCheck.checked;
                        dateStart.setEditable( !allDay );
                        dateEnd.setEditable( !allDay );
                        if (allDay)
                        {
                            // An all-day event runs from midnight to midnight.
                            Calendar cal = Calendar.getInstance(
                                Validator.getTimeZone() );
                            cal.setTime( dateStart.getDate() );

                            // Clearing HOUR, MINUTE and AM_PM moves the start to midnight of its
                            // day, seconds unchanged, and the end is 86,400,000 ms (24 h) later.
                            // Example: a start at 14:20 becomes 00:00, the end 00:00 the next day,
                            // and the stored duration 24 h.
                            cal.set(Calendar.HOUR, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.AM_PM, 0);
                            dateStart.setDate( cal.getTime() );

                            cal.setTime( new Date(cal.getTime().getTime() + 86400000L));
                            cal.set( Calendar.AM_PM, 0 );
                            dateEnd.setDate( cal.getTime() );

                            long startTime = dateStart.getDate().getTime();
                            long endTime = dateEnd.getDate().getTime();
                            ((Object[])dateStart.cookie)[0] = new Long(endTime - startTime);
                        }
                        doUpdate = true;
                    }
                    break;
                }
                // A date field has changed.
                case -3:
                {
                    if (state == -1)
                    {
                        // The duration in cookie slot 0 keeps the interval consistent. Example:
                        // 10:00–10:30 with the start moved to 11:00 gives an end of 11:30.
                        long duration = ((Long) ((Object[])dateStart.cookie)[0]).longValue();

                        long startTime = dateStart.getDate().getTime();

                        if (item == dateStart)
                        {
                            dateEnd.setDate(
                                new Date(startTime + duration));
                        }
                        else
                        {
                            if (item != dateEnd)
                            {
                                break;
                            }

                            long endTime = dateEnd.getDate().getTime();

                            // For an all-day event, moving the end moves the start by the same
                            // amount. Otherwise an end before the start is reset to start plus
                            // duration, and a valid end sets a new duration. Example: start 10:00
                            // and end moved to 12:00 gives 2 h; end moved to 9:00 resets it to
                            // 10:30.
                            if ( dayCheck.checked)
                            {
                                dateStart.setDate(
                                    new Date(endTime - duration));
                            }
                            else if (endTime < startTime )
                            {
                                dateEnd.setDate(
                                    new Date(startTime + duration));
                            }
                            else
                            {
                                ((Object[])dateStart.cookie)[0] = new Long(endTime - startTime);
                            }
                        }

                        doUpdate = true;
                    }
                    break;
                }
                default:
                    break;
            }
            break;
        }
        case VIEW_GO_TO:
        {
            // A selected choice acts like OK
            if (state == 8)
            {
                // Selecting a choice in the Go To form follows the same path as pressing OK.
                commandAction(Commands.ok, Z7Socrates.getCurrent());
            }
            break;
        }
        default:
            break;
        }

        if (doUpdate)
        {
            // Repaints after fields were changed by the code above.
            refresh();
        }
    }

    /**
     * Gets the default command of the current view.
     *
     * @param currentView   not used
     * @return default command for the current view
     */
    protected final synchronized Command getDefaultCommand(int currentView)
    {
        Command cmd = null;

        switch (currentView())
        {
        case VIEW_AGENDA_LIST:
        {
            // The month view's default is Back; other views have none.
            cmd = Commands.back;
            break;
        }
        default:
        {
            break;
        }
        }
        return cmd;
    }

    /**
     * Listener method for sync events.
     *
     * @param entityCode entity type of the event
     * @param cookie of the item updated
     * @param syncState state of the sync
     */
    public final void onSyncEvent(int entityCode, PendingChange cookie, int syncState)
    {
        // State 6 detaches and stops the loader. Null cookies are dropped unless the state is 5.
        if (syncState == 6)
        {
            // Detach the current account as it's no longer used.
            detachAccount(true);
            return;
        }
        if (cookie == null && syncState != 5)
        {
            return;
        }
        // The loader receives {cookie, state, entity code} as one array.
        Object[] infoToEnqueue = new Object[] { cookie, new Integer(syncState), new Integer(entityCode) };
        enqueueMessage(infoToEnqueue);
    }

    /**
     * Stops listening to the calendar store and cancels any refresh task.
     *
     * @param killLoader stop the loader thread after detaching if true
     */
    private void detachAccount(boolean killLoader)
    {
        // Only the listener removal and the cancel hold the instance lock. killLoader clears ready
        // and then queues a null message with notifyAll.
        synchronized(this)
        {
            if (calendarStore != null)
            {
                calendarStore.listener = null;
            }
            cancelRefresh();
        }
        if (killLoader)
        {
            ready = false;
            enqueueMessage(null);
        }
    }

    /**
     * Adds a message to the queue of the loader thread.
     *
     * @param message to add to the queue, or null to clear the queue and stop the loader
     */
    private void enqueueMessage(Object message)
    {
        synchronized(pendingMessages)
        {
            if (message == null)
            {
                // A null message drops everything queued so far and becomes the only entry.
                pendingMessages.removeAllElements();
            }
            pendingMessages.addElement(message);
            pendingMessages.notifyAll();
        }
    }

    // Builds an alert with a callback target and a cookie and shows it.
    private static void postAlert(String message, int alertType, AttachTarget at, Object cookie)
    {
        // The cookie comes back as alert.getPayload() in handleDialogResult.
        Alert alert = new Alert(message, alertType);
        alert.setListener(at);
        alert.setPayload(cookie);
        ScreenBase.showAlert(alert);
    }

    // Returns the native ID of a sync map item
    public static final Integer getNativeId(PendingChange item)
    {
        // Logs a warning when no native ID is found and returns null.
        Integer nativeId = CalendarStore.nativeIdOf( item );
        if ( nativeId == null )
        {
            Logger.warn("Can't get native ID from a sync map item");
        }
        return nativeId;
    }


    // Whether the item with the given id on the current form holds the event with this native ID.
    private static boolean hasEventWithId(int id, Integer newEventId)
    {
        Displayable disp = Z7Socrates.getCurrent();
        FormItem curr = null;
        Message currEvent;

        // True only when the current screen is a FormBase whose item under id holds a Message with
        // the same native ID.
        if (newEventId != null &&
            disp instanceof FormBase &&
            ((curr = ((FormBase)disp).getItem(id)) != null) &&
            (curr.cookie instanceof Message))
        {
            currEvent = (Message)curr.cookie;

            if (currEvent != null && newEventId.equals(currEvent.getNativeId()))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Signal the background thread to toggle its state.
     *
     * @param state to transition to
     */
    public static void setRefreshState(int state)
    {
        synchronized (refreshSignal)
        {
            refreshSignal[0] = state;
            // notify wakes at most one thread waiting on the array, and only when the state is 1.
            if (refreshSignal[0] == 1)
            {
                refreshSignal.notify();
            }
        }
    }

    /**
     * Returns whether the calendar view is syncing.
     *
     * @return true if the calendar view reports a sync in progress
     */
    public final boolean isSyncing()
    {
        if (agendaList!=null && agendaList.isSyncing())
        {
            return true;
        }
        return false;
    }

    // Accessors used by the loader and refresh tasks.

    static Displayable setCurrentScreen(CalendarManager manager, Displayable screen)
    {
        manager.currentScreen = screen;
        return screen;
    }

    static CalendarManager getInstance()
    {
        return instance;
    }

    static boolean isRunning(CalendarManager manager)
    {
        // Becomes false after detachAccount(true).
        return manager.ready;
    }

    static Vector getPendingMessages(CalendarManager manager)
    {
        // enqueueMessage guards this vector with its own monitor.
        return manager.pendingMessages;
    }

    static int[] getRefreshSignal()
    {
        return refreshSignal;
    }

    static Account getCurrentAccount(CalendarManager manager)
    {
        return manager.currentAccount;
    }

    static int getCurrentView(CalendarManager manager)
    {
        return manager.currentView();
    }

    static boolean isCalendarShown(CalendarManager manager)
    {
        return manager.wasVisible;
    }

    static String[] getStatusLabels()
    {
        return STATUS_LABELS;
    }

    // Always switches to the inactive view, whatever view is passed.
    static void sendView(CalendarManager manager, int view, Object data)
    {
        manager.switchView(VIEW_INACTIVE_CALENDAR, data);
    }

    static RefreshTask getRefreshTask(CalendarManager manager)
    {
        return manager.refreshTask;
    }

    static RefreshTask setRefreshTask(CalendarManager manager, RefreshTask task)
    {
        manager.refreshTask = task;
        return task;
    }

    // Whether the current view shows the event of the given sync item.
    static boolean hasSameNativeId(CalendarManager manager, PendingChange item)
    {
        Integer nativeId = getNativeId(item);
        if (nativeId != null)
        {
            int view = manager.currentView();
            switch (view)
            {
            case VIEW_EDIT_EVENT:
            {
                // The view is pushed before its form is shown: until the display shows the form (or a field's
                // editor open over it, which stands for it), nothing is compared.
                Displayable shown = TextFieldItem.behindEditor(Z7Socrates.getCurrent());
                FormBase form = shown instanceof FormBase ? (FormBase) shown : null;
                FormItem field;
                Object[] cookie = form != null && (field = form.getItem(1002)) != null && field instanceof TextFieldItem
                    ? (Object[]) ((TextFieldItem) field).cookie : null;
                if (cookie != null)
                {
                    return nativeId.equals(((Message) cookie[1]).getNativeId());
                }
                break;
            }
            case VIEW_ATTENDEES:
                return hasEventWithId(1009, nativeId);
            case 7:
                return hasEventWithId(1000, nativeId);
            default:
                // The month, day list and details views land here too, log a warning and give
                // false.
                Logger.warn("hasSameNativeId: Unexpected View ID=" + view);
                break;
            }
        }
        return false;
    }

    static CalendarView getAgendaList(CalendarManager manager)
    {
        return manager.agendaList;
    }

    static Date setSelectedDate(CalendarManager manager, Date date)
    {
        manager.selectedDate = date;
        return date;
    }

    static void showView(CalendarManager manager, int view)
    {
        // Rebuilds the given view with null data.
        manager.switchView(view, null);
    }
}
