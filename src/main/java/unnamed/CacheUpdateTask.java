/*
 * Worker loop that takes queued sync-change messages off the calendar manager's pending queue and
 * acts on those for the current account. It waits on the queue's monitor while the queue is empty
 * and removes the head under that lock. When Config.isLG is set, the refresh signal's first slot
 * is 0 and the current display width is 0, it also waits on the refresh-signal array first. Each
 * message is then handled while holding the manager's monitor: a low-storage category disables the
 * calendar or switches to view 8, and other changes either schedule a delayed refresh or show a
 * notice, depending on the current view. A null message or the manager no longer running ends the
 * task.
 */
package unnamed;

import com.seven.client.Z7Socrates;

/**
 * Handles the queued sync change events for the calendar manager.
 */
final class CacheUpdateTask implements Runnable {
    /**
     * The manager whose queue, flags and current view are read through CalendarManager's static
     * accessors.
     */
    private final CalendarManager manager;

    private CacheUpdateTask(CalendarManager manager, byte b) {
        this.manager = manager;
    }

    CacheUpdateTask(CalendarManager calendarManager) {
        this(calendarManager, (byte) 0);
    }

    public final void run() {
        Logger.warn("CM CacheUpdateHandlerTask run start");

        // Exits when the manager stops running; leaving the loop this way clears any messages
        // still queued.
        while (CalendarManager.isRunning(this.manager)) {
            Object[] msg = null;

            synchronized (CalendarManager.getPendingMessages(this.manager)) {
                // The emptiness test is repeated after every wake-up, so an interrupt or an early
                // notify goes back to waiting unless the finally block finds the manager stopped
                // and returns.
                for (; CalendarManager.getPendingMessages(this.manager).isEmpty(); ) {
                    Logger.warn("CM CacheUpdateHandlerTask run: wait() when queue is empty");
                    try {
                        CalendarManager.getPendingMessages(this.manager).wait();
                    } catch (InterruptedException e) {
                        continue;
                    } finally {
                        if (!CalendarManager.isRunning(this.manager)) {
                            Logger.warn("CM CacheUpdateHandlerTask run: return when exception found");
                            return;
                        }
                    }
                }
                // Each message is an array of the change, its category and the account id; a null
                // message ends the task.
                // It is taken while the queue is locked: a view switch empties the queue.
                msg = (Object[])CalendarManager.getPendingMessages(this.manager).firstElement();
                CalendarManager.getPendingMessages(this.manager).removeElementAt(0);
            }

            Logger.warn("CM CacheUpdateHandlerTask run: get one entry");
            // The check of slot 0 is made outside the lock on the refresh signal, and an interrupt
            // of this wait simply lets processing go on.
            if (Config.isLG
                    && CalendarManager.getRefreshSignal()[0] == 0) {
				if (Z7Socrates.getCurrent().getWidth() == 0) {
					synchronized (CalendarManager.getRefreshSignal()) {
						try {
							Logger.warn("CM CacheUpdateHandlerTask run: wait() on LG");
							CalendarManager.getRefreshSignal().wait();
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				}
            }

            // Tested only after the optional wait; a null message returns at once, leaving any
            // later messages in the queue.
            if (msg == null) return;
            Logger.warn("CM CacheUpdateHandlerTask run: wait() notify sync changed");

            final PendingChange appointment = (PendingChange) msg[0];
            final int changeCategory = ((Integer) msg[1]).intValue();
            final int incomingAccountId = ((Integer) msg[2]).intValue();

            synchronized (this.manager) {
                // Messages that arrive while the calendar is not ready, or that belong to another
                // account, are dropped and not requeued.
                if (!this.manager.isReady(true)) {
                    Logger.warn("CM CacheUpdateHandlerTask run: continue when calendar unusable");
                    continue;
                }
                Account account = CalendarManager.getCurrentAccount(this.manager);
                if (account.accountId != incomingAccountId) {
                    Logger.warn("CM CacheUpdateHandlerTask run: continue when calendar unusable");
                    continue;
                }
                final int currentView = CalendarManager.getCurrentView(this.manager);
                // Category 5 is low storage: with the calendar hidden, it is disabled for the
                // account and a notice is shown; otherwise view 8 is sent unless it is already
                // current.
                if (changeCategory == 5) {
                    Logger.warn("CM CacheUpdateHandlerTask run: LOW_STORAGE event");
                    if (!CalendarManager.isCalendarShown(this.manager)) {
                        Account.enableCalendar(CalendarManager.getCurrentAccount(this.manager), false);
                        ScreenBase.showMessage("För många kalenderdata. Minska antalet dagar du vill ha på telefonen och ange kalendern igen.",
                                512, null);
                    } else {
                        if (currentView != 8) {
                            CalendarManager.sendView(this.manager, 8, CalendarManager.getStatusLabels());
                        }
                    }
                    continue;
                }

                // A null appointment or a hidden calendar leaves nothing to do beyond the checks
                // above.
                if (appointment != null && CalendarManager.isCalendarShown(this.manager)) {
                    String showMsgOnDisplay = null;

                    switch (currentView) {
                    case 1:
                    case 2:
                        // Only one refresh is pending at a time: while a RefreshTask is set,
                        // further changes in views 1 and 2 schedule nothing and rely on the one
                        // due after 5000 ms.
                        if (CalendarManager.getRefreshTask(this.manager) == null) {
                            CalendarManager.setRefreshTask(this.manager, new RefreshTask(this.manager));
                            AccountManager.schedule(CalendarManager.getRefreshTask(this.manager), 5000L);
                        }
                        break;
                    case 3:
                        // Categories 2 and 1 get the update notice and the removal notice; other
                        // categories show nothing.
                        switch (changeCategory) {
                        case 2:
                        case 1:

                            final Object shown = Z7Socrates.getCurrent();
                            // A null native id never matches, so no notice is shown.
                            final Integer nativeId = CalendarManager.getNativeId(appointment);

                            // Compares with the event open on screen: the MessageHeaderForm of view 3,
                            // once the display has taken it (the view is pushed before it is shown).
                            if (shown instanceof MessageHeaderForm && (nativeId != null) && (nativeId.equals(((MessageHeaderForm) shown).item.getNativeId()))) {
                                if (changeCategory == 2) {
                                    showMsgOnDisplay = "En händelseuppdatering har mottagits. Du återgår automatiskt till dagordningen.";
                                } else {
                                    showMsgOnDisplay = "Den här händelsen har tagits bort från en annan enhet. Du återgår automatiskt till dagordningen.";
                                }
                            }
                            break;

                        default:
                            break;
                        }
                        break;
                    case 4:
                        switch (changeCategory) {
                        case 2:
                        case 1:

                            // Views 4 and 6 compare through the manager's hasSameNativeId instead
                            // of the displayed form.
                            if (CalendarManager.hasSameNativeId(this.manager, appointment)) {
                                if (changeCategory == 2) {
                                    showMsgOnDisplay = "En händelseuppdatering har mottagits. Du återgår automatiskt till dagordningen.";
                                } else {
                                    showMsgOnDisplay = "Den här händelsen har tagits bort från en annan enhet. Du återgår automatiskt till dagordningen.";
                                }
                            }
                            break;

                        default:
                            break;
                        }
                        break;
                    case 6:
                        switch (changeCategory) {
                        case 2:
                        case 1:

                            if (CalendarManager.hasSameNativeId(this.manager, appointment)) {
                                showMsgOnDisplay = "En händelseuppdatering har mottagits. Du återgår automatiskt till dagordningen. Försök igen om du fortfarande vill utföra borttagningen.";
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 7:
                        // View 7 reacts only to category 2.
                        switch (changeCategory) {
                        case 2:

                            if (CalendarManager.hasSameNativeId(this.manager, appointment)) {
                                showMsgOnDisplay = "En händelseuppdatering har mottagits. Du återgår automatiskt till dagordningen. Försök igen om du fortfarande vill utföra borttagningen.";
                            }
                            break;
                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }

                    if (showMsgOnDisplay != null) {
                        // The notice is shown only when the changed item matched the one in the
                        // current view.
                        ScreenBase.showMessage(showMsgOnDisplay, 512, this.manager);
                    }
                }
            }

        }

        // Reached only when the running flag is cleared; any messages still queued are discarded.
        CalendarManager.getPendingMessages(this.manager).removeAllElements();
    }
}
