/*
 * Presents a settings form with five modes (quiet time, notifications, general, access control and
 * support), built from the first account's setting store, with unsaved edits kept in a table keyed
 * by setting descriptor. Each build method reads values through readSetting, which prefers a
 * pending edit over the stored value, and adds items under fixed item IDs that onResult,
 * commitPendingSettings and writeSetting look up again. Before a mode switch, an external-change
 * rebuild or a save, commitPendingSettings copies the current mode's item values into the pending
 * table, keeping only values that differ from what is stored. Saving checks the PIN when access
 * control is on, then pushes each pending value to every account holding that setting and returns
 * to the previous screen. The form registers with DefaultSettings when constructed and with the
 * first account's handler when notifications are built, and removes both when it leaves.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Skärm med alla inställningar samlade.
 *
 */
public final class SettingsScreen extends FormBase implements AttachTarget, ChangeListener, ScreenHost, ResultCallback, CommandListener {
    /**
     * These five values are what mode holds; setOption, commitPendingSettings, onSettingChanged,
     * onResult and getOptionCodes all dispatch on them, and any other value makes those switches
     * fall through without building or collecting anything.
     */
    private final static int MODE_QUIET_TIME = 1;
    private final static int MODE_NOTIFICATIONS = 2;
    private final static int MODE_GENERAL = 3;
    private final static int MODE_ACCESS_CONTROL = 4;
    private final static int MODE_SUPPORT = 5;

    /// lagrar osparade ändringar
    private Hashtable pendingSettings;


    /// telefonnumret som visas i fältet
    private String phoneNumber = "";

    // stäng av inaktiv app
    private boolean closeOnIdle;

    /**
     * When set, setTitle forwards every mode title to this screen instead of this form.
     */
    private MenuScreen parentScreen;

    /**
     * True only while the save branch of commandAction runs, so change notifications arriving as
     * values are written do not re-collect edits or rebuild the screen; the finally block clears
     * it on every exit.
     */
    private boolean saving = false;

    /**
     * Registers for DefaultSettings changes and starts in general mode; the listener is removed
     * only by commandAction or the back confirmation in handleDialogResult.
     */
    public SettingsScreen(MenuScreen parent) {
        super(Z7Socrates.getCurrent());
        this.parentScreen = parent;
        DefaultSettings.getInstance().addListener(this);

        // Keys are Z7Setting descriptors and values the edited objects; writeSetting removes a key
        // again when the edit equals the stored value, so the table holds only real differences,
        // and readSetting looks here before the store so rebuilt modes still show unsaved edits.
        pendingSettings = new Hashtable();

        // closeOnIdle comes from settings key 12 as a Boolean; when nothing is stored it defaults
        // to true, and it is written back to key 12 only on save.
        Boolean b = (Boolean)AccountManager.getSettings().get(12);

        this.closeOnIdle = (b != null ? b.booleanValue() : true);

        setCommandListener(this);
        addCommand(Commands.back);
        addCommand(Commands.save);
        // mode is set before building so that commitPendingSettings and onResult treat the first
        // screen as general.
        mode = MODE_GENERAL;
        buildGeneralScreen(true);
    }

    /**
     * Returns one option code per mode; values outside the five modes go to the superclass.
     */
    public final int[] getOptionCodes(int mode) {
        switch (mode) {
            case MODE_GENERAL:
                return new int[]{19};
            case MODE_ACCESS_CONTROL:
                return new int[]{0};
            case MODE_SUPPORT:
                return new int[]{43};
            case MODE_QUIET_TIME:
                return new int[]{8};
            case MODE_NOTIFICATIONS:
                return new int[]{36};
        }

        return super.getOptionCodes(mode);
    }

    public final void setTitle(String title) {
        if (parentScreen != null) {
            parentScreen.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Reads two bitmasks and shows one checkbox per bit: the mail mask (content 256) uses 0x04
     * sound, 0x02 screen and 0x01 vibration, the meeting mask (content 257) uses 0x08 visual, 0x10
     * sound and 0x20 vibration; commitPendingSettings rebuilds the same bits from items 29 to 31
     * and 41 to 43.
     */
    private void buildNotificationsScreen(boolean reset) {
        CheckBoxItem cb;
        boolean[] locked = new boolean[1];
        Object[] dest = new Object[1];
        int settingVal;

        setTitle("Aviseringar och meddelanden");

        // Use the first account
        ObjectSet accounts = AccountManager.getAccountList().getAccounts();

        // Assumes at least one account exists; every read and write in this class goes through the
        // first one.
        Account acc = (Account)accounts.get(0);

        // The matching removeListener is in commandAction and handleDialogResult, so leaving by
        // those paths undoes this registration.
        acc.serviceHandler.addListener(this);

        reset(reset);

        // Get general new mail indications
        Z7Setting searchSetting = new Z7Setting((short)256, 0, 1);

        readSetting(searchSetting, dest, locked);

        addItem(27,
                        new TextItem(nextId(true), null, "Hur vill du att din enhet ska meddela dig n\u00e4r du f\u00e5r ett nytt e-postmeddelande?", -1));

        // The mail mask itself is read from property -1, the same descriptor commitPendingSettings
        // writes to, so a pending mask edit is what gets shown.
        searchSetting.property = -1;

        readSetting(searchSetting, dest, null);

        // Example: a stored mask of 6 (0x04 | 0x02) ticks sound and screen flashing and leaves
        // vibration unticked.
        settingVal = ((Integer)dest[0]).intValue();

        //notify sound
        CheckBoxItem soundCheck = new CheckBoxItem(nextId(true),
                        "Ljudsignal",
                        (settingVal & 0x04) != 0);
        soundCheck.setListener(this);
        addItem(29, soundCheck);

        //notify screen
        CheckBoxItem screenCheck = new CheckBoxItem(nextId(true),
                        "Blinkande sk\u00e4rm",
                        (settingVal & 0x02) != 0);
        screenCheck.setListener(this);
        addItem(30, screenCheck);

        //notify vibration
        CheckBoxItem vibrationCheck = new CheckBoxItem(nextId(true),
                        "Vibration",
                        (settingVal & 0x01) != 0);
        vibrationCheck.setListener(this);
        addItem(31, vibrationCheck);

        // Meeting reminders
        addItem(28,
                        new TextItem(nextId(true), null, "Hur vill du att din enhet ska p\u00e5minna dig om ett m\u00f6te?", -1));

        // The meeting mask uses property -3, matching the descriptor commitPendingSettings puts
        // the rebuilt meeting bits under.
        readSetting(new Z7Setting((short)257, 0, -3), dest, null);

        settingVal = ((Integer)dest[0]).intValue();

        //notify screen
        cb = new CheckBoxItem(nextId(true),
                        "Visuell p\u00e5minnelse",
                        (settingVal & 0x08) != 0);
        cb.setListener(this);
        addItem(41, cb);

        //notify sound
        cb = new CheckBoxItem(nextId(true),
                        "Ljudsignal",
                        (settingVal & 0x10) != 0);
        cb.setListener(this);
        addItem(42, cb);

        //notify vibration
        cb = new CheckBoxItem(nextId(true),
                        "Vibration",
                        (settingVal & 0x20) != 0);
        cb.setListener(this);
        addItem(43, cb);
    }

    /**
     * Builds the phone number field (item 0), two tappable text items (5 for quick replies, 6 for
     * the lock screen, opened from onResult) and the confirmation reset checkbox (item 8).
     */
    private void buildGeneralScreen(boolean reset) {
        FormItem f;
        boolean[] locked = new boolean[1];
        Object[] dest = new Object[1];
        setTitle("Allm\u00e4n");

        reset(reset);

        // The number is loaded from settings key 5 only while the field is empty, so an edited
        // number copied back by commitPendingSettings survives rebuilds of this mode.
        if (phoneNumber.length() == 0) {
            phoneNumber = (String)AccountManager.getSettings().get(5);
        }

        f = new TextFieldItem(nextId(true), "Telefonnumret f\u00f6r din enhet \u00e4r", phoneNumber, 2, 3, -5, true);
        f.setListener(this);
        addItem(0, f);

        f = new TextItem(nextId(true), null, "Snabba svar", -1);
        f.setListener(this);
        addItem(5, f);

        f = new TextItem(nextId(true), "Skicka inte e-post fr\u00e5n", "", -1);
        f.setEnabled(true);
        f.setListener(this);
        addItem(6, f);

         // Get confirmation settings
        readSetting(new Z7Setting((short)0, 0, -1), dest, locked);

        // The checkbox is ticked when the stored confirmation value is 0; commitPendingSettings
        // writes 0 for ticked and 1 for unticked, keeping the inverted mapping symmetric.
        f = new CheckBoxItem(nextId(true), "\u00c5terst\u00e4ll bekr\u00e4ftelsedialogrutan", ((Integer)dest[0]).intValue() == 0);

        f.setListener(this);

        addItem(8, f);
    }

    /**
     * Reads the quiet time group from content 0: property 1 (inverted into the always box), 21 and
     * 22 (night and weekend flags), 4 and 3 (night start and end), 6 and 5 (weekend window), 2
     * (inverted roaming) and 7 (weekend day mask), then derives each checkbox and field state from
     * them.
     */
    private void buildQuietTimeScreen(boolean reset) {
        FormItem spacer;
        boolean[] locked = new boolean[1];
        Z7Setting settingDescr = new Z7Setting((short)0, 0, 3);
        Object[] dest = new Object[1];
        ChoiceItem2 choice;
        FormItem item;

        String[] weekDayNames = new String[] {
                                        "L\u00f6rdag",
                                        "S\u00f6ndag",
                                        "M\u00e5ndag",
                                        "Tisdag",
                                        "Onsdag",
                                        "Torsdag",
                                        "Fredag"};

        Logger.warn("INIT quiet time settings");

        setTitle("Tyst tid");

        // One id is drawn here and passed to the heading and to every later item of this mode
        // rather than a fresh nextId per item.
        int unlockedText = nextId(true);

        reset(reset);


        addItem(15, new TextItem(unlockedText, null, "Kontrollera e-post manuellt", -1));

        // Get always check setting
        settingDescr.property = 1;
        readSetting(settingDescr, dest, locked);
        // Stored true means the always box is shown unticked; writeSetting inverts item 33 again
        // before storing, so the round trip keeps the stored value.
        boolean alwaysQuiet = !((Boolean)dest[0]).booleanValue();
        CheckBoxItem alwaysCheck = new CheckBoxItem(nextId(true), "Alltid", alwaysQuiet, !locked[0]);

        alwaysCheck.setListener(this);

        addItem(33, alwaysCheck);

        int[] quietTime = new int[2];
        boolean[] quietLocked = new boolean[3];
        int i;
         // Night start/stop
        boolean[] quietDays = new boolean[] {
                true,
                false,
                false};

        // set defaults
        settingDescr.property = 21;
        readSetting(settingDescr, dest, null);
        // A missing flag reads as false rather than keeping the initial array value.
        quietDays[0] = (dest[0] == null ? false : ((Boolean)dest[0]).booleanValue());
        settingDescr.property = 22;
        readSetting(settingDescr, dest, null);
        quietDays[1] = (dest[0] == null ? false : ((Boolean)dest[0]).booleanValue());

        settingDescr.property = 4;
        readSetting(settingDescr, dest, locked);

        // Property 4 feeds the night start field and property 3 the night end field, both
        // converted to minutes of the day.
        quietTime[0] = Validator.toMinutes((Date)dest[0]);
        quietLocked[0] = locked[0];
        settingDescr.property = 3;
        readSetting(settingDescr, dest, locked);
        quietTime[1] = Validator.toMinutes((Date)dest[0]);
        quietLocked[1] = locked[0];
        // Equal start and end means no night window, so nights show unticked whatever property 21
        // says; writeSetting moves the end one minute later when nights are ticked with equal
        // times, which avoids this case.
        if (quietTime[1] == quietTime[0]) {
            quietDays[0] = false;
        }

        settingDescr.property = 6;
        readSetting(settingDescr, dest, locked);

        i = Validator.toMinutes((Date)dest[0]);

        settingDescr.property = 5;
        readSetting(settingDescr, dest, locked);

        int j = Validator.toMinutes((Date)dest[0]);

        // 1439 is the last minute of the day
        if (j - i == 1 || j == 0 && i == 1439) {
            quietDays[1] = true;
        }

        settingDescr.property = 2;
        readSetting(settingDescr, dest, locked);
        // Property 2 is stored inverted relative to the roaming box; writeSetting inverts item 18
        // back when storing.
        quietDays[2] = !((Boolean)dest[0]).booleanValue();
        quietLocked[2] = locked[0];

        // Both checkboxes take !alwaysQuiet as their fourth argument, so they start greyed out
        // while the always box is ticked.
        CheckBoxItem nightCheck = new CheckBoxItem(unlockedText,
                                                "N\u00e4tter",
                                                quietDays[0],
                                                !alwaysQuiet);
        CheckBoxItem weekendCheck = new CheckBoxItem(unlockedText,
                                                "Helger",
                                                quietDays[1],
                                                !alwaysQuiet);

         // Ladda inte ny e-post vid roaming
        CheckBoxItem roamCheck = null;

        nightCheck.setListener(this);
        weekendCheck.setListener(this);

        addItem(16, nightCheck);
        addItem(17, weekendCheck);

        // commitPendingSettings writes item 18 only under the same flag; item 18 does not exist
        // otherwise, and writing it would cast a null value.
        if (Config.roamingEnabled) {
            roamCheck = new CheckBoxItem(unlockedText,
                                                    "Vid roaming",
                                                    quietDays[2],
                                                    !alwaysQuiet && !quietLocked[2]);
            addItem(18, roamCheck);
        }

        spacer = new FormItem(unlockedText);


        addItem(19, spacer);

        // The time fields start enabled only when nights are ticked, the always box is not and the
        // setting is not locked; the cookie keeps the lock flag so onResult can re-enable them
        // without overriding a lock.
        item = new TextFieldItem(unlockedText, "Nattid, start", quietTime[0], quietDays[0] && !alwaysQuiet && !quietLocked[0]);
        item.cookie = Validator.toBooleanObject(quietLocked[0]);
        addItem(20, item);

        item = new TextFieldItem(unlockedText, "Nattid, slut", quietTime[1], quietDays[0] && !alwaysQuiet && !quietLocked[1]);
        item.cookie = Validator.toBooleanObject(quietLocked[1]);
        addItem(21, item);

        addItem(22, new FormItem(unlockedText));

        item = new TextItem(unlockedText, null, "Vilka dagar \u00e4r helger?", -1);
        addItem(23, item);

        // Weekend
        settingDescr.property = 7;
        readSetting(settingDescr, dest, locked);

        // Only the low seven bits are used and a day is shown selected when its bit is clear:
        // Saturday is 0x40, Sunday 0x01, Monday 0x02 up to Friday 0x20. Example: mask 0x3E selects
        // only Saturday and Sunday.
        byte weekendDays = (byte)((Short)dest[0]).shortValue();

        boolean[] days = new boolean[7];

        days[0] = (weekendDays & 0x40) == 0;
        days[1] = (weekendDays & 0x01) == 0;
        days[2] = (weekendDays & 0x02) == 0;
        days[3] = (weekendDays & 0x04) == 0;
        days[4] = (weekendDays & 0x08) == 0;
        days[5] = (weekendDays & 0x10) == 0;
        days[6] = (weekendDays & 0x20) == 0;

        choice = new ChoiceItem2(weekDayNames, days, unlockedText, 2);
        choice.cookie = Validator.toBooleanObject(locked[0]);
        // The day list is enabled only when weekends are ticked, the always box is not and the
        // weekend mask is not locked; its cookie keeps the lock flag for onResult.
        if (!weekendCheck.checked || alwaysQuiet || locked[0]) {
            choice.setEnabled(false);
        }
        choice.setSelectedIndex(-1);
        addItem(24, choice);
    }

    /**
     * Shows the close-on-idle checkbox from the closeOnIdle field rather than from the store, then
     * the log level (property 14) and the support log access flag (property 8), each greyed out
     * when its setting is locked.
     */
    private void buildSupportScreen(boolean reset) {
        setTitle("Supportverktyg");
        reset(reset);
        addItem(4,
                        new CheckBoxItem(nextId(true),
                                    "St\u00e4ng klienten om den har startas automatiskt och ingen anv\u00e4ndare \u00e4r aktiv.",
                                    this.closeOnIdle));
        Object[] dest = new Object[1];
        boolean[] gray = new boolean[1];
        Z7Setting conDescr = new Z7Setting((short)0, 0, 14);

        String[] logLevels = new String[] {
                                    "Allvarligt fel",
                                    "Fel",
                                    "Varning",
                                    "Information",
                                    "Fels\u00f6k",
                                    "Sp\u00e5ra",
                                    "Detaljerad sp\u00e5rning"};

        readSetting(conDescr, dest, gray);
        // The stored level is one-based and the choice index zero-based, hence logLevel-1; a
        // stored value above seven is clamped to seven, index 6, the last name. Example: stored 4
        // selects index 3, "Information"; writeSetting adds the one back.
        int logLevel = ((Short)dest[0]).shortValue();

        if (logLevel > logLevels.length) {
            logLevel = (byte)logLevels.length;
        }

        addItem(9,
                        new ChoiceItem("Loggningsniv\u00e5",
                                logLevels,
                                nextId(true),
                                (short)5,
                                logLevel-1,
                                !gray[0]));

        conDescr.property = 8;

        readSetting(conDescr, dest, gray);

        addItem(10, new CheckBoxItem(nextId(true), "Till\u00e5t supporten att se loggfiler?", ((Boolean)dest[0]).booleanValue(), !gray[0]));
    }

    /**
     * Back only asks for confirmation; every other command, including a successful save, falls
     * through to unregistering the listeners and returning to the previous screen.
     */
    public final void commandAction(Command command, Displayable disp) {
        if (command == Commands.back) {
            // The dialog's result comes back to handleDialogResult with this form as listener,
            // where confirming discards all pending edits.
            ScreenBase.showMessage("Alla \u00e4ndringar som har gjorts kommer att ignoreras. Vill du forts\u00e4tta?", 8, this);
            return;
        }

        if (command == Commands.save) {
        	// Set before committing so the setValue and commit calls below do not trigger
        	// onSettingChanged rebuilds partway through the save.
        	saving = true;
            try {
            	// Collects the visible mode's items first so they take part in the PIN check and
            	// in the write loop.
            	commitPendingSettings();
            	
            	Object[] dest = new Object[1];

            	// Property 9 is the access control flag shown as item 12; the PIN checks run only
            	// when it is on, and readSetting returns the pending value if the user changed it.
            	readSetting(new Z7Setting((short)0, 0, 9), dest, new boolean[1]);

            	boolean pinok = false;

	            if (((Boolean)dest[0]).booleanValue()) {
	                String pin = null;
	                Short length = null;
	                short delay = 0;
	                Z7Setting pinDescr = new Z7Setting((short)0, 0, -2);

	                // PIN (property -2), minimum length (13) and timeout (11) are all read
	                // pending-first, so the values just entered are the ones checked.
	                readSetting(pinDescr, dest, new boolean[1]);

	                pin = (String)dest[0];

	                pinDescr.property = 13;
	                readSetting(pinDescr, dest, new boolean[1]);

	                length = (Short)dest[0];

	                pinDescr.property = 11;
	                readSetting(pinDescr, dest, new boolean[1]);

	                delay = ((Short)dest[0]).shortValue();
	                // The checks run in order and only the first failure is reported: empty PIN,
	                // PIN shorter than the minimum length, then a timeout outside 1 to 999
	                // minutes.
	                if (pin.length() == 0) {
	                    ScreenBase.showMessage("Du m\u00e5ste ange ett l\u00f6senord n\u00e4r l\u00e5set \u00e4r aktiverat. Inget l\u00f6senord har angetts.", 4096, null);
	                } else if (pin.length() < length.shortValue()) {
	                    ScreenBase.showMessage(ErrorBuilder.format("L\u00f6senordet \u00e4r f\u00f6r kort. Det m\u00e5ste best\u00e5 av minst {0} tecken.",
	                                                             new String[] { length.toString() }),
	                                                             4096, null);
	                } else if (delay < 1 || delay > 999) {
	                    ScreenBase.showMessage("Ogiltig angiven inaktivitetstid. V\u00e4rdet m\u00e5ste vara mellan 1-999 minuter.", 4096, null);
	                } else {
	                    // A PIN of one repeated character or of consecutive rising or falling characters is rejected
	                    boolean ascending = true;
	                    boolean descending = true;
	                    boolean repeated = true;

	                    if (pin.length() < 2) {
	                        pinok = true;
	                    } else {
	                        char first = pin.charAt(0);

	                        // Each character is compared with the first shifted by its position.
	                        // Example: "1234" stays ascending and "9876" stays descending, "5555"
	                        // stays repeated, all rejected; "1357" clears all three flags and
	                        // passes. A one-character PIN skips the pattern check.
	                        for (int i = 1; i < pin.length(); ++i) {
	                            char c = pin.charAt(i);

	                            if (c != first) {
	                                repeated = false;
	                            }
	                            if (c != first + i) {
	                                ascending = false;
	                            }
	                            if (c != first - i) {
	                                descending = false;
	                            }
	                        }
	                        pinok = !ascending && !descending && !repeated;
	                    }
	                    if (!pinok) {
	                        ScreenBase.showMessage("Det angivna l\u00f6senordet \u00e4r inte tillr\u00e4ckligt s\u00e4kert.", 4096, null);
	                    }
	                }

	                // On any failure the form switches to access control mode and returns before
	                // writing; pending edits stay in the table and saving is cleared by the
	                // finally block.
	                if (!pinok) {
	                    setOption(MODE_ACCESS_CONTROL, true);
	                    UiFacade.startHandlerThread();
	                    return;
	                }
	            }


	            // Each pending descriptor is written to every account whose handler has an entry
	            // for it, using a fresh copy of the account list per descriptor.
	            Enumeration e = pendingSettings.keys();
	            ElementArray accountIt = null;
	            Account acc = null;

	            while (e.hasMoreElements()) {
	                accountIt = AccountManager.getAccountList().getAccounts().copyElements();

	                Z7Setting descriptor = (Z7Setting)e.nextElement();
	                Object value = pendingSettings.get(descriptor);

		            while (accountIt.hasNext()) {

	                    acc = (Account)accountIt.next();

	                    if (acc.serviceHandler.getEntry(descriptor) != null) {

	                        // The second argument is true only for the last descriptor, because
	                        // e.hasMoreElements() is checked after nextElement() has taken the
	                        // current one.
	                        acc.serviceHandler.setValue(
	                                new DateRequest(descriptor.content,
	                                                descriptor.context,
	                                                descriptor.property,
	                                                value),
	                                                !e.hasMoreElements());

	                        // Each account is committed once, after the last descriptor has been
	                        // set, and only when its handler reports changes.
	                        if (!e.hasMoreElements() && acc.serviceHandler.isDirty()) {
	                            acc.serviceHandler.commit();
	                        }
	                    }
	                }

	                // Removing each descriptor once written is what normally leaves the table
	                // empty by the end of the loop.
	                pendingSettings.remove(descriptor);
	            }

	            // Leftover entries are only logged; the save still completes and they stay in the
	            // table.
	            if (!pendingSettings.isEmpty()) {
	                Logger.debug("Pending settings not empty after processing! "
	                                + pendingSettings.size()
	                                + " items left. Dropping them.");
	            }

	            // closeOnIdle is kept in the settings map, not in a setting store, so it is
	            // written here separately and flushed along with the rest.
	            AccountManager.getSettings()
	                                        .put(12,
	                                             this.closeOnIdle ? BoolValues.TRUE : BoolValues.FALSE);

	            AccountManager.flushSettings();

	            MailApp.pinEnforced = false;
            }
            finally
            {
            	// Runs on normal completion, on the early PIN-failure return and on exceptions
            	// alike.
            	saving = false;
            }
        }

        // Reached by every non-back command; after this the form gets no more change
        // notifications.
        DefaultSettings.getInstance().removeListener(this);
        ((Account)AccountManager.getAccountList().getAccounts().get(0)).serviceHandler.removeListener(this);
        Z7Socrates.show(getPreviousScreen());
    }

    /**
     * dialogState 1 marks the phone number confirmation opened from onResult; any other dialog
     * reaching here is the back confirmation from commandAction.
     */
    public final void handleDialogResult(Command command, Alert dialog) {
        if (dialogState == 1) {
            if (command == Commands.ok) {
                // The result of the identification comes back through onTaskFinished; on cancel
                // the field reverts to the number stored under key 5.
                ProvisioningWizard.identifyDevice(phoneNumber, this);
            } else {
                ((TextFieldItem)getItem(0))
                    .setText((String)AccountManager.getSettings()
                                                    .get(5));

            }

            dialog.dismiss();
            dialogState = 0;
            return;
        } else if (command == dialog.okCommand) {
            if (dialog.isConfirmed()) {
                dialog.confirm();
            }
            // Leaves without saving: the listeners are removed and the pending table is simply
            // abandoned with the form.
            DefaultSettings.getInstance().removeListener(this);
            ((Account)AccountManager.getAccountList().getAccounts().get(0)).serviceHandler.removeListener(this);
            Z7Socrates.show(getPreviousScreen());
        }

        // Also runs when a non-OK command closes the back confirmation, so the user stays on the
        // form with edits intact.
        ScreenBase.dismissDialog();
    }

    /**
     * Reacts to item events per mode: result -1 on the phone field validates the number, and
     * result 8 opens sub-screens or updates which dependent items are enabled.
     */
    public final void onResult(FormBase form, FormItem item, int result) {
        if (mode == MODE_GENERAL) {
            if (getItem(0) == item && result == -1) {

                TextFieldItem txt = (TextFieldItem)getItem(0);

                String original = (String)AccountManager.getSettings()
                                                        .get(5);

                // Only a number that is non-empty after sanitising is accepted; phoneNumber
                // already holds the sanitised value when the check fails.
                phoneNumber = ProvisioningWizard.sanitizePhone(txt.text);

                if (phoneNumber.length() == 0) {

                    ScreenBase.showMessage("Ange ett giltigt telefonnummer.");
                    return;
                }

                // A number equal to the stored one needs nothing further; a different one opens
                // the identification confirmation and sets dialogState 1 for handleDialogResult.
                if (!phoneNumber.equals(original)) {
                    String backEnd = "http";

                    if (backEnd.length() > 0) {
                        Alert dialog = new Alert("Vi m\u00e5ste bekr\u00e4fta identiteten f\u00f6r din enhet f\u00f6r att du ska kunna anv\u00e4nda E-post Direkt.",
                                                512);
                        dialog.setListener(this);
                        dialogState = 1;
                        dialog.setCommands(Commands.ok, Commands.cancel);
                        ScreenBase.showAlert(dialog);
                        return;
                    }
                }
            } else if (getItem(5) == item) {
            	// Quick replies and the lock screen open as separate screens; nothing from them
            	// goes into pendingSettings.
            	if (result == 8)
            	{
            		QuickReplyScreen quickReplySettings;
	                (quickReplySettings = new QuickReplyScreen(Z7Socrates.getCurrent())).showQuickReplies();
            	}
            } else if (getItem(6) == item && result == 8) {
            	LockScreen lockScreen;
                (lockScreen = new LockScreen(Z7Socrates.getCurrent())).show();
            }
        } else if (mode == MODE_QUIET_TIME) {
        	// Toggling a checkbox here only enables or disables dependent items; values are
        	// collected later by commitPendingSettings.
        	if (result == 8)
        	{
	            if (getItem(16) == item) {
	                CheckBoxItem nightCheck = (CheckBoxItem)item;

	                boolean nightEnabled = nightCheck.checked;
	                TextFieldItem afterNight = (TextFieldItem)getItem(20);

	                // The cookie holds the lock flag set in buildQuietTimeScreen, so a locked time
	                // field stays disabled even when nights are ticked.
	                afterNight.setEnabled(nightEnabled && !((Boolean)afterNight.cookie).booleanValue());
	                afterNight = (TextFieldItem)getItem(21);

	                afterNight.setEnabled(nightEnabled && !((Boolean)afterNight.cookie).booleanValue());

	            } else if (getItem(17) == item) {
	                CheckBoxItem weekendCheck = (CheckBoxItem)item;

	                boolean weekendEnabled = weekendCheck.checked;
	                ChoiceItem2 weekendDays = (ChoiceItem2)getItem(24);

	                weekendDays.setEnabled(weekendEnabled && !((Boolean)weekendDays.cookie).booleanValue());
	            } else if (getItem(33) == item) {
	                // Ticking the always box disables every other quiet time item; unticking
	                // re-enables the checkboxes, the time fields only when nights are ticked and
	                // the day list only when weekends are ticked, without consulting their lock
	                // cookies.
	                CheckBoxItem quietTimeCheck = (CheckBoxItem)item;

	                boolean quietTimeEnabled = quietTimeCheck.checked;
	                boolean nightsChecked = ((CheckBoxItem)getItem(16)).checked;
	                boolean weekendsChecked = ((CheckBoxItem)getItem(17)).checked;
	                FormItem afterQuietTime = null;


	                if ((afterQuietTime = getItem(16)) != null) {
	                    afterQuietTime.setEnabled(!quietTimeEnabled);
	                }

	                if ((afterQuietTime = getItem(17)) != null) {
	                    afterQuietTime.setEnabled(!quietTimeEnabled);
	                }

	                // Item 18 is absent when roaming is disabled, which is why each lookup is
	                // checked for null.
	                if ((afterQuietTime = getItem(18)) != null) {
	                    afterQuietTime.setEnabled(!quietTimeEnabled);
	                }

	                if ((afterQuietTime = getItem(20)) != null) {
	                    afterQuietTime.setEnabled(!quietTimeEnabled && nightsChecked);
	                }

	                if ((afterQuietTime = getItem(21)) != null) {
	                    afterQuietTime.setEnabled(!quietTimeEnabled && nightsChecked);
	                }

	                if ((afterQuietTime = getItem(24)) != null) {
	                    afterQuietTime.setEnabled(!quietTimeEnabled && weekendsChecked);
	                }

	            }
            }
        } else if (mode == MODE_ACCESS_CONTROL) {
            // The access control checkbox drives the PIN field directly, and the timeout field
            // only when its lock cookie is false.
            if (result == 8) {
                if (getItem(12) == item) {
                    boolean lockWorkstationEnabled = ((CheckBoxItem)item).checked;
                    FormItem lockTimeItem = getItem(13);

                    if (lockTimeItem != null) {
                        lockTimeItem.setEnabled(lockWorkstationEnabled);
                    }

                    FormItem afterLockTime = getItem(14);

                    if (afterLockTime != null) {
                        afterLockTime.setEnabled(lockWorkstationEnabled && !((Boolean)afterLockTime.cookie).booleanValue());
                    }
                }
            }
        }
    }

    /**
     * Shows the access control flag (property 9, item 12), the PIN (property -2, item 13) and the
     * timeout (property 11, item 14); the PIN and timeout fields start enabled only when the flag
     * is on.
     */
    private void buildAccessControlScreen(boolean reset) {
        Object[] dest;
        boolean[] locked;

        setTitle("\u00c5tkomstkontroll");

        reset(reset);

        Z7Setting pinDescr = new Z7Setting((short)0, 0, 9);

        dest = new Object[1];

        locked = new boolean[1];

        readSetting(pinDescr, dest, locked);

        CheckBoxItem pinCheck = new CheckBoxItem(nextId(true), "\u00c5tkomstkontroll", ((Boolean)dest[0]).booleanValue(), !locked[0]);

        pinCheck.setListener(this);

        addItem(12, pinCheck);

        pinDescr.property = -2;
        readSetting(pinDescr, dest, locked);

        // A missing PIN is shown as empty text, which the save check then reports as missing when
        // access control is on.
        if (dest[0] == null) {
            dest[0] = "";
        }

        FormItem pinItem = new TextFieldItem(nextId(true),
                                            "PIN-kod",
                                            (String)dest[0],
                                            2,
                                            851968,
                                            -5,
                                            true);
        pinItem.setEnabled(pinCheck.checked);

        addItem(13, pinItem);

        pinDescr.property = 11;
        readSetting(pinDescr, dest, locked);
        // The timeout is shown as text and parsed back to a Short by getItemValue; unparseable
        // input becomes 0, which the save check rejects as below 1.
        pinItem = new TextFieldItem(nextId(true),
                                            "Timeout (i minuter)",
                                            dest[0].toString(),
                                            2,
                                            2,
                                            -5,
                                            !locked[0]);
        // The lock flag goes into the cookie so onResult can keep the field disabled when the lock
        // checkbox is toggled.
        pinItem.cookie = Validator.toBooleanObject(locked[0]);

        pinItem.setEnabled(pinCheck.checked && !locked[0]);
        addItem(14, pinItem);
    }

    /**
     * Does nothing unless force is true; otherwise it collects the current mode's edits into
     * pendingSettings before rebuilding, so switching modes keeps them.
     */
    public final void setOption(int newMode, boolean force) {
        if (!force) return;

        commitPendingSettings();
        // reset is true only when the mode actually changes; rebuilding the same mode passes
        // false.
        boolean reset = mode != newMode;

        mode = newMode;
        switch (mode) {
            case MODE_QUIET_TIME:
                buildQuietTimeScreen(reset);
                break;
            case MODE_NOTIFICATIONS:
                buildNotificationsScreen(reset);
                break;
            case MODE_GENERAL:
                buildGeneralScreen(reset);
                break;
            case MODE_ACCESS_CONTROL:
                buildAccessControlScreen(reset);
                break;
            case MODE_SUPPORT:
                buildSupportScreen(reset);
                break;
        }

        UiFacade.startHandlerThread();
    }

    /**
     * Copies the visible mode's item values into pendingSettings, either directly or through
     * writeSetting, which drops entries equal to the stored value. It expects the current mode's
     * items to exist, since most lookups are cast without a null check.
     */
    private void commitPendingSettings() {

        FormItem dest = null;
        CheckBoxItem checkbox;

        switch (mode) {
            case MODE_GENERAL:
                int i;

                dest = getItem(0);
                if (dest != null) {
                    TextFieldItem field = (TextFieldItem)dest;

                    // The phone number is kept in the field, not in pendingSettings; it is saved
                    // only through the identification flow in onTaskFinished.
                    phoneNumber = field.text;
                }

                if (getItem(8) != null) {
                    CheckBoxItem c = (CheckBoxItem)getItem(8);
                    Integer confirm = c.checked ? new Integer(0) : new Integer(1);
                    Z7Setting descr = new Z7Setting((short)0, 0, -1);
                    pendingSettings.put(descr, confirm);
                }

                return;
            case MODE_NOTIFICATIONS:
                i = 0;

                // Example: sound and vibration ticked and screen unticked give 0x4 | 0x1 = 5, the
                // same bit layout buildNotificationsScreen reads.
                if ((checkbox = (CheckBoxItem)getItem(29)).checked) {
                    i |= 0x4;
                }

                CheckBoxItem checkbox3;

                if ((checkbox3 = (CheckBoxItem)getItem(30)).checked) {
                    i |= 0x2;
                }

                CheckBoxItem checkbox4;

                if ((checkbox4 = (CheckBoxItem)getItem(31)).checked) {
                    i |= 0x1;
                }

                pendingSettings.put(new Z7Setting((short)256, 0, -1),
                                    new Integer(i));

                i = 0;

                if (((CheckBoxItem)getItem(41)).checked) {
                    i |= 0x8;
                }

                if (((CheckBoxItem)getItem(42)).checked) {
                    i |= 0x10;
                }

                if (((CheckBoxItem)getItem(43)).checked) {
                    i |= 0x20;
                }
                pendingSettings.put(new Z7Setting((short)257, 0, -3),
                                    new Integer(i));
                return;
            case MODE_QUIET_TIME:
                // This call for item 16 handles the whole night and weekend group (properties 3 to
                // 6, 21 and 22); writeSetting returns before its generic step for that item.
                writeSetting((short)0,
                        0,
                        3,
                        16);

                writeSetting((short)0,
                        0,
                        1,
                        33);

                if (Config.roamingEnabled) {
                    writeSetting((short)0,
                                    0,
                                    2,
                                    18);
                }

                writeSetting((short)0,
                                  0,
                                  7,
                                  24);

                return;
            case MODE_ACCESS_CONTROL:
                writeSetting((short)0,
                                  0,
                                  9,
                                  12);

                writeSetting((short)0,
                                  0,
                                  11,
                                  14);
                writeSetting((short)0,
                                  0,
                                  -2,
                                  13);
                return;
            case MODE_SUPPORT:
                writeSetting((short)0,
                        0,
                        8,
                        10);

                writeSetting((short)0,
                        0,
                        14,
                        9);

                // closeOnIdle is only updated in the field here and written to the settings map on
                // save.
                closeOnIdle = ((CheckBoxItem)getItem(4)).checked;

                return;
            default:
        }
    }

    /**
     * Called when a stored setting changes elsewhere; it is ignored during a save, and otherwise
     * it collects the visible edits first so a rebuild does not lose them.
     */
    public final void onSettingChanged(Z7Setting setting, Z7Setting changedSetting) {
    	if (saving) return;
    	
    	commitPendingSettings();

        boolean keepPending = false;

        if (changedSetting instanceof DateRequest && setting instanceof DateRequest) {
            // A pending edit is kept while the lock state is unchanged and the new value differs from it
            keepPending = (((DateRequest)setting).flags & 1) == (((DateRequest)changedSetting).flags & 1);
            keepPending = keepPending && pendingSettings.get(changedSetting) != null && !((DateRequest)changedSetting).value.equals(pendingSettings.get(changedSetting));
            // Example: the user has a pending timeout of 10 and the store reports 15 with the same
            // lock bit, so the edit is kept and nothing is rebuilt. With no pending value, an
            // equal value or a flipped lock bit, the pending entry is dropped and the current mode
            // is rebuilt without reset to show the new value and lock state.
            if (!keepPending) {
                pendingSettings.remove(setting);
                switch (mode) {
                    case MODE_QUIET_TIME:
                        buildQuietTimeScreen(false);
                        break;
                    case MODE_NOTIFICATIONS:
                        buildNotificationsScreen(false);
                        break;
                    case MODE_GENERAL:
                        buildGeneralScreen(false);
                        break;
                    case MODE_ACCESS_CONTROL:
                        buildAccessControlScreen(false);
                        break;
                    case MODE_SUPPORT:
                        buildSupportScreen(false);
                        break;
                }
                UiFacade.startHandlerThread();
            }
        }
    }

    public final void showNotify() {
        super.showNotify();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Fills result[0] from pendingSettings when present, otherwise from the first account; the
     * lock flag in locked[0] always comes from the stored entry, which must exist whenever locked
     * is passed.
     */
    private void readSetting(Z7Setting setting, Object[] result, boolean[] locked) {

        // Use the first account
        ObjectSet accounts = AccountManager.getAccountList().getAccounts();

        Account acc = (Account)accounts.get(0);

    	SettingsStore feed = acc.serviceHandler;

        result[0] = pendingSettings.get(setting);
        if (result[0] == null) {
            // Property -10001 is not read from the store; it is true when the account's service
            // state for the descriptor's content equals 1.
            if (setting.property == -10001) {
                result[0] = Validator.toBooleanObject(acc.getServiceState(setting.content) == 1);
            } else {
                result[0] = feed.getValue(setting);
            }
        }

        if (locked != null) {
            DateRequest request = acc.serviceHandler.getEntry(setting);

            locked[0] = ((request.flags & 1) != 0);
        }
    }

    /**
     * Compares an item's value with the stored value of a content 0 property and either records it
     * in pendingSettings or removes a stale entry, after converting a few items to their stored
     * form.
     */
    private void writeSetting(short content, int context, int property, int itemId) {

        // Use the first account
        ObjectSet accounts = AccountManager.getAccountList().getAccounts();

        Account acc = (Account)accounts.get(0);

        Z7Setting setting;
        Object settingValue;

        if (property == -10001) {
            settingValue = Validator.toBooleanObject(acc.getServiceState((short)0) == 1);
        } else {
            settingValue = acc.serviceHandler.getValue((short)0, 0, property);
        }

        // getItemValue returns null for an item that does not exist, which skips the generic write
        // at the end.
        Object value = getItemValue(itemId);

        // Inverse of the day mapping in buildQuietTimeScreen: an unselected day sets its bit.
        // Example: Saturday and Sunday selected give 2 + 4 + 8 + 16 + 32 = 62, which reads back as
        // the same two days.
        if (itemId == 24) {
            boolean[] weekend = (boolean[])value;
            short data = 0;

            // Saturday is bit 0x40, the following days take bits 0x01 upwards
            if (!weekend[0]) data = 64;
            if (!weekend[1]) data |= 1;
            for (int day = 2; day < weekend.length; day++) {
                if (!weekend[day]) data |= 1 << day - 1;
            }
            value = new Short(data);
        } else if (itemId == 9) {
            int level = ((Integer)value).intValue() + 1;

            value = new Short((short)level);

            // The new level is applied to the logger as soon as it is collected, before and
            // regardless of saving.
            Logger.instance.setLevel((byte)level);
        } else if (itemId == 16) {
            // The night start field feeds both the night start (4) and weekend start (6)
            // properties; the night end field feeds property 3 and, when weekends are unticked,
            // property 5.
            boolean nightsChecked = ((Boolean)value).booleanValue();
            Boolean weekend = (Boolean)getItemValue(17);
            Date startTime_pending = (Date)getItemValue(20);
            Date endTime_pending = (Date)getItemValue(21);
            Object startTime = null;

            startTime = acc.serviceHandler.getValue((short)0, 0, 4);
            if (startTime_pending != null) {
                setting = new Z7Setting((short)0, 0, 4);
                if (!startTime_pending.equals(startTime)) {
                    pendingSettings.put(setting, startTime_pending);
                } else {
                    pendingSettings.remove(setting);
                }
            }
            startTime = acc.serviceHandler.getValue((short)0, 0, 6);
            if (startTime_pending != null) {
                setting = new Z7Setting((short)0, 0, 6);
                if (!startTime_pending.equals(startTime)) {
                    pendingSettings.put(setting, startTime_pending);
                } else {
                    pendingSettings.remove(setting);
                }
            }
            startTime = acc.serviceHandler.getValue((short)0, 0, 3);
            Date nightEnd;
            // Example: nights ticked with start and end both 22:00 stores the end as 22:01,
            // because equal times read back as nights off.
            if (nightsChecked && startTime_pending.equals(endTime_pending)) {
                nightEnd = new Date(endTime_pending.getTime() + 60000L);
            } else {
                nightEnd = endTime_pending;
            }
            if (nightEnd != null) {
                setting = new Z7Setting((short)0, 0, 3);
                if (!nightEnd.equals(startTime)) {
                    pendingSettings.put(setting, nightEnd);
                } else {
                    pendingSettings.remove(setting);
                }
            }
            Date weekendEnd;
            // When weekends are ticked the weekend end is the weekend start (property 6, written
            // from the night start field above) plus one minute. This is the "one minute apart"
            // pattern that buildQuietTimeScreen reads back as weekends on.
            if (weekend.booleanValue()) {
                weekendEnd = new Date(startTime_pending.getTime() + 60000L);
            } else {
                weekendEnd = endTime_pending;
            }
            startTime = acc.serviceHandler.getValue((short)0, 0, 5);
            if (weekendEnd != null) {
                setting = new Z7Setting((short)0, 0, 5);
                if (!weekendEnd.equals(startTime)) {
                    pendingSettings.put(setting, weekendEnd);
                } else {
                    pendingSettings.remove(setting);
                }
            }

            // The two checkbox flags are stored as properties 21 and 22, read as the defaults by
            // buildQuietTimeScreen.
            setting = new Z7Setting((short)0, 0, 21);
            startTime = acc.serviceHandler.getValue(setting);
            Object nightExclude = getItemValue(16);
            if (!nightExclude.equals(startTime)) {
                pendingSettings.put(setting, nightExclude);
            } else {
                pendingSettings.remove(setting);
            }
            Object weekendExclude = getItemValue(17);
            setting = new Z7Setting((short)0, 0, 22);
            if (!weekendExclude.equals(acc.serviceHandler.getValue(setting))) {
                pendingSettings.put(setting, weekendExclude);
            } else {
                pendingSettings.remove(setting);
            }
            return;
        } else if (itemId == 18 || itemId == 33) {
            // Items 18 and 33 show the opposite of their stored value, so the checkbox state is
            // inverted before comparing.
            boolean inverted = ((Boolean)value).booleanValue();

            value = Validator.toBooleanObject(!inverted);
        }

        // The edit is recorded only when it differs from the stored value; an equal value removes
        // any earlier pending entry, so undoing a change leaves nothing to save.
        if (value != null) {
            setting = new Z7Setting((short)0, 0, property);
            if (!((Object)value).equals(settingValue)) {
                pendingSettings.put(setting, value);
            } else {
                pendingSettings.remove(setting);
            }
        }
    }

    /**
     * Converts a form item into the object stored for it: numbers, text or dates for text fields,
     * BoolValues for checkboxes, the selection array for ChoiceItem2 and the index for ChoiceItem;
     * an unknown or missing item gives null.
     */
    private Object getItemValue(int itemId) {
        FormItem item;
        Object result = null;

        item = getItem(itemId);
        if (item instanceof TextFieldItem) {
            switch (((TextFieldItem)item).getInputType()) {
                case -5:
                    // Constraint bit 2 marks a numeric field; unparseable text becomes 0 instead
                    // of propagating the exception.
                    if ((((TextFieldItem)item).getConstraints() & 2) != 0) {
                        try {
                            // The timeout is stored as a Short, matching the Short cast in the
                            // save check, while other numeric fields become Integers.
                            if (itemId == 14) {

                                try {
                                    result = new Short(Short.parseShort(((TextFieldItem)item).text));
                                } catch (NumberFormatException e) {
                                    result = new Short((short)0);
                                }
                            } else {
                                result = Integer.valueOf(((TextFieldItem)item).text);
                            }
                        } catch (NumberFormatException e) {
                            result = new Integer(0);
                        }
                    } else {
                        result = item.text;
                    }
                    break;
                case -2:
                    result = ((TextFieldItem)item).getDate();
                    break;
                default:
                    result = ((TextFieldItem)item).text;
            }
        } else if (item instanceof CheckBoxItem) {
            CheckBoxItem checkbox = (CheckBoxItem)item;

            // Shared BoolValues constants are returned, so equals against stored Booleans decides
            // whether writeSetting records a change.
            result = (checkbox.checked) ? BoolValues.TRUE : BoolValues.FALSE;
        } else if (item instanceof ChoiceItem2) {
            // The selection is the per-day boolean array that writeSetting turns into the weekend
            // mask for item 24.
            result = ((ChoiceItem2)item).getSelected();
        } else if (item instanceof ChoiceItem) {
            result = new Integer(((ChoiceItem)item).getSelectedIndex());
        }
        return result;
    }

    /**
     * Only task type 32, the identification started from handleDialogResult, is handled; other
     * tasks are just logged.
     */
    public final void onTaskFinished(Task task, Result result) {
        Logger.notice("MSISDN validation taskFinished task=" + task + " res=" + result);
        if (task.getType() == 32) {
            ScreenBase.dismissDialog();
            TextFieldItem msisdn = (TextFieldItem)getItem(0);

            // On success the number is stored under key 5 and flushed at once, independent of the
            // save command; on failure the field reverts to the stored number.
            if (Result.isSuccess(result)) {
                msisdn.setText(phoneNumber);
                AccountManager.getSettings().put(5, phoneNumber);
                AccountManager.flushSettings();
            } else {
                msisdn.setText((String)AccountManager.getSettings().get(5));
                ScreenBase.showMessage("Det g\u00e5r inte att bekr\u00e4fta enhetens identitet.");
            }
        }
    }
}
