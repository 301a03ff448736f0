/*
 * Removes leftover calendar events recorded in an old local record store and then deletes that
 * store. deleteOldReminders opens store 11, reads record 1 as nested reminder data and passes it
 * to deleteReminderEvents, which walks accounts, reminder groups and messages, turns each message
 * summary into a search title and removes matching events through one shared event list. The
 * caller closes that list in a finally block. A failure on one message is logged and the walk goes
 * on, and a store that was opened is deleted whatever happens.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMItem;

public final class PimReminderCleaner {
	private static int maxSubjectLength;
	static {
		// Picks the longest summary kept by screen type: 100 on large screens; without a full
		// keyboard 32 for compact or narrow, 14 for tiny, 38 for medium and 50 otherwise; 50 with
		// a full keyboard.
		if (Config.largeScreen) {
			maxSubjectLength = 100;
		} else if (!Config.fullKeyboard) {
			if (Config.compactScreen) {
				maxSubjectLength = 32;
			} else if (Config.narrowScreen) {
				  maxSubjectLength = 32;
			} else if (Config.tinyScreen) {
				maxSubjectLength = 14;
			} else if (Config.mediumScreen) {
				maxSubjectLength = 38;
			} else
				maxSubjectLength = 50;
		} else {
			maxSubjectLength = 50;
		}
	}
	private static int ellipsisLength = "...".length();

	/**
	 * Delete events with matching title.
	 * If target title null, don't filter the items.
	 */
	private static void deleteMatchingEvents(final EventList owner, final Event template, String targetTitle) {
		// Events are fetched with the template and removed only when their summary equals
		// targetTitle; any exception ends this search and is logged with the template.
		try {
			final Enumeration pimEvents = owner.items(template);
			while (pimEvents.hasMoreElements()) {
				final Event pimEvent = (Event) pimEvents.nextElement();
				if (targetTitle == null || targetTitle.equals(((PIMItem) pimEvent).getString(Event.SUMMARY, 0))) {
					owner.removeEvent(pimEvent);
					Logger.warn("REM Deleted Kansas PIM event, " + PimUtil.describeEvent(pimEvent, null));
				}
			}
		} catch(Exception e) {
			Logger.trace("REM Could not delete Kansas PIM event; maybe native PIM app is active? Search event: " + PimUtil.describeEvent(template, null), e);
		}
	}

	// returns true if the data store was found
	public static boolean deleteOldReminders() {
		// Returns false only when the store is absent; once getStore returns a store the result is
		// true, even if deleting events failed.
		if (!RecordStore.exists(11, 0)) {
			return false;
		}
		RecordStore store = null;
		try {
			store = RecordStore.getStore(11, 0);
			if (store != null && !store.isEmpty()) {
				Logger.warn("REM Old Kansas reminder data store found");
				EventList pim = null;
				try {
					final ConnectorSettings accountReminders = (ConnectorSettings) store.getRecord(1);
					if (accountReminders != null) {
						pim = deleteReminderEvents(accountReminders);
					}
				} finally {
					// close open communication
					try {
						if (pim != null)
							pim.close();
					} catch (Exception e) {}
					Logger.warn("REM Done deleting individual Kansas PIM reminders");
				}
			}
		} catch (Exception e) {
			Logger.trace("REM! FAILED to get old Kansas reminder data: " + e, e);
			e.printStackTrace();
		} finally {
			if (store != null) {
				// the data store is always deleted.
				store.deleteStore();
				Logger.warn("REM Old Kansas reminder data deleted");
			}
		}
		return store != null;
	}

	/**
	 * Delete the PIM events of all stored reminders.
	 * @param accountReminders
	 * @return single opened PIM event list, which is safe to close, or null if not available
	 */
	private static EventList deleteReminderEvents(final ConnectorSettings accountReminders) {
		Logger.warn("REM Starting to delete individual Kansas PIM reminders");
		EventList pim = null;
		// Each level is walked from its last entry down to index 0.
		for (int i = accountReminders.size(); --i >= 0;) {
			final ConnectorSettings reminders = (ConnectorSettings) accountReminders.valueAt(i);
			if (reminders != null) {
				try {
					// The event list is opened once, on the first non-null reminder group, and
					// reused for all later searches.
					if (pim == null) {
						pim = PimUtil.openEvents(true);
					}
					for (int j = reminders.size(); --j >= 0;) {
						final ObjectSet messages = (ObjectSet) reminders.valueAt(j);
						for (int k = messages.size(); --k >= 0;) {
							final ConnectorSettings msg = (ConnectorSettings) messages.elementAt(k);
							String subject = null;
							try {
								subject = msg.getString(Event.SUMMARY, "");
								// Example: with maxSubjectLength 32 the limit is 29, so a
								// 40-character summary becomes its first 29 characters plus "..."
								// (32 characters), while "Lunch" becomes "Lunch___".
								final int maxOutputLength = maxSubjectLength - ellipsisLength;
								final StringBuffer shortSubject = new StringBuffer(subject);
								if (shortSubject.length() > maxOutputLength) {
									shortSubject.setLength(maxOutputLength);
									shortSubject.append("...");
								} else {
									shortSubject.append("___"); // a bit of grace
								}
								final String shortText = shortSubject.toString();
								final Event template = PimUtil.findEvent(pim, Event.SUMMARY, shortText);
								deleteMatchingEvents(pim, template, shortText);
							} catch (Exception e) {
								Logger.trace("REM! FAILED to delete Kansas PIM reminder: " + subject, e);
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					Logger.trace("REM! ERROR while deleting Kansas PIM reminders: " + e, e);
					e.printStackTrace();
				}
			}
		}
		return pim;
	}
}
