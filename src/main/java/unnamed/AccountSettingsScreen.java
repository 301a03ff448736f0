/*
 * Runs the settings screen for one account: a main menu (mail settings, status, account info,
 * delete) and the sub-forms that open from it. The static state holds the main-menu code of the
 * open sub-form, or 0 on the main menu, while mode holds the tab shown inside the mail-settings
 * menu. Edits go into pendingChanges, keyed by Z7Setting, and are compared against the stored
 * values so that only real differences stay. Save validates those edits, writes folder sync flags,
 * handles calendar and reminders, and then hands off to SettingsApplyTask through reloadAccount.
 * Sub-forms register this screen as a serviceHandler listener; buildMainMenu and reloadAccount
 * remove it again.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AccountSettingsScreen extends FormBase implements AttachTarget, ChangeListener, ScreenHost, ResultCallback, CommandListener {
    /**
     * Shared by all instances because it is static; the constructor resets it to 0, so opening a
     * new screen discards the position of an older one. Values 1 to 4 are the picked main-menu
     * codes, and cancel also checks for -1.
     */
    private static int state = 0;
    /**
     * True while the per-folder checkbox list replaces the preset chooser on the folders tab;
     * commandAction and saveFormValues branch on it.
     */
    private boolean editingFolders = false;
    /**
     * Tab ids of the mail-settings menu, index-aligned with itemCodes; getOptionCodes searches
     * this array.
     */
    private int[] itemIds = null;
    Account account;
    /**
     * Recreated empty by buildMainMenu, so leaving for the main menu drops every unsaved edit.
     */
    Hashtable pendingChanges;
    private ConnectorSettings folderList;
    private int[] itemCodes;
    /**
     * Working copy of each folder's synced flag, index-aligned with folderList; Folder objects
     * change only on save, and only for folders whose flag differs.
     */
    private boolean[] folderSelected;

    public AccountSettingsScreen(Account account) {
        super(Z7Socrates.getCurrent());
        state = 0;
        this.account = account;
        // Counts the tabs up front so both arrays can be sized once. For example, with flags[3]
        // on, the calendar service present and flags[5] off, three slots hold ids {0,1,3} and
        // codes {9,17,5}.
        int num_items = 1;
        if(FlagTable.flags[5])
            num_items++;
        if(FlagTable.flags[3]) {
            num_items++;
            // The folder list and the snapshot are taken only when flags[3] is set; later folder
            // code checks the same flag before touching them.
            folderList = account.getDataStores().getMailStore().folders;
            folderSelected = new boolean[folderList.size()];
            for(int i = 0; folderList.size() > i; i++)
                folderSelected[i] = ((Folder)folderList.valueAt(i)).synced;
        }
        if(account.hasService((short) 257))
            num_items++;
        itemIds = new int[num_items];
        itemCodes = new int[num_items];
        // j points at the last filled slot, and the pre-increments below keep filled entries
        // consecutive after slot 0.
        int j = 0;
        itemIds[0] = 0;
        itemCodes[0] = 9;
        if(FlagTable.flags[3]) {
            itemIds[++j] = 1;
            itemCodes[j] = 17;
        }
        if(account.hasService((short) 257)) {
            itemIds[++j] = 3;
            itemCodes[j] = 5;
        }
        setTitle("E-post Direkt Main");
        setCommandListener(this);
        // Every new screen opens on the main menu with state 0.
        buildMainMenu();
    }

    /**
     * currentTab must be one of itemIds; otherwise the loop ends at itemIds.length and the array
     * read throws. Example: tab 3 with ids {0,1,3} stops at index 2 and returns {5}. A code of -1
     * falls back to the superclass, which is passed the array position rather than the tab id.
     */
    public final int[] getOptionCodes(int currentTab) {
        int index;
        for(index = 0; index < itemIds.length && itemIds[index] != currentTab; index++);
        int result[] = new int[] {
            itemCodes[index]
        };
        if(result[0] == -1)
            result = super.getOptionCodes(index);
        return result;
    }

    private void buildMainMenu() {
        // A fresh table discards pending edits, and removing the listener stops setting updates
        // from redrawing a sub-form that is no longer shown.
        pendingChanges = new Hashtable();
        account.serviceHandler.removeListener(this);
        currentItem = null;
        setTitle(account.accountName);
        // The language icon is used unless the loader returns the placeholder, in which case the
        // default icon is shown.
        if(IconLoader.loadIcon(account.language) == DefaultIcons.PLACEHOLDER)
            setIcon(IconLoader.defaultIcon());
        else
            setIcon(IconLoader.loadIcon(account.language));
        clearItems();
        // Keys 1 to 4 of the items below match the state values that onResult branches on after a
        // pick.
        addItem(0, new TextItem(nextId(true), null, "Vad vill du kontrollera?", -1));
        TextItem txt;
        txt = new TextItem(nextId(true), null, "E-post Direkt Main", 43);
        txt.setListener(this);
        addItem(1, txt);
        txt = new TextItem(nextId(true), null, "Statusinformation", 19);
        txt.setListener(this);
        addItem(2, txt);
        txt = new TextItem(nextId(true), null, "Kontoinformation", 2);
        txt.setListener(this);
        addItem(3, txt);
        txt = new TextItem(nextId(true), null, "Ta bort konto", 39);
        txt.setListener(this);
        addItem(4, txt);
        rebuild();
        resetCommands();
        addCommand(Commands.back);
    }

    /**
     * buffer and readOnly are one-element output arrays. A pending edit takes precedence over the
     * stored value, so redrawn forms keep unsaved input. Passing null for readOnly skips the flag
     * lookup.
     */
    private void loadValue(Z7Setting id, Object buffer[], boolean readOnly[]) {
        buffer[0] = pendingChanges.get(id);
        if(buffer[0] == null) {
            // -10001 stands for the on/off state of the whole service
            if(id.property == -10001)
                buffer[0] = Validator.toBooleanObject(account.getServiceState(id.content) == 1);
            else
                buffer[0] = account.serviceHandler.getValue(id);
        }
        // bit 0 of the request flags marks a read-only setting
        if(readOnly != null)
            readOnly[0] = (account.serviceHandler.getEntry(id).flags & 1) != 0;
    }

    /**
     * Only used to size text fields by digit count. An upper limit of 999 gives "999", so
     * maxLength is 3; with no limit, the fallback 0 gives 1 and the fallback 50 gives 2.
     */
    private Object upperLimitOr(Z7Setting id, Object fail) {
        SettingLimits limit = account.serviceHandler.getLimits(id);
        if(limit != null && limit.upperLimit != null)
            return limit.upperLimit;
        else
            return fail;
    }

    /**
     * The listener lets onSettingChanged redraw this tab when a stored value changes. The item
     * keys used here (1, 2, 12, 10, 7, 11) are the ones saveFormValues reads back for properties
     * 1, 2, 11, 7, 6 and -3.
     */
    private void showSettings(boolean firstTime) {
        account.serviceHandler.addListener(this);
        setTitle("Inst\u00e4llningar f\u00f6r e-post");
        reset(firstTime);
        boolean readOnly[] = new boolean[1];
        Object buffer[] = new Object[1];
        // One Z7Setting is reused by setting only property, which works because loadValue reads
        // the id and does not keep it.
        Z7Setting id = new Z7Setting((short) 256, 0, 1);
        loadValue(id, buffer, readOnly);
        // The cast assumes the day-count setting is an Integer; the field is editable unless the
        // entry carries the read-only bit.
        TextFieldItem num = new TextFieldItem(nextId(true), "Spara meddelanden i (dagar)", ((Integer)buffer[0]).toString(), 2, 2, -5, !readOnly[0]);
        num.maxLength = upperLimitOr(id, new Integer(0)).toString().length();
        addItem(1, num);
        id.property = 2;
        loadValue(id, buffer, readOnly);
        num = new TextFieldItem(nextId(true), "Gr\u00e4ns f\u00f6r trunkering", ((Integer)buffer[0]).toString(), 2, 2, -5, !readOnly[0]);
        num.maxLength = upperLimitOr(id, new Integer(50)).toString().length();
        addItem(2, num);
        id.property = 11;
        loadValue(id, buffer, null);
        CheckBoxItem chk = new CheckBoxItem(nextId(true), "Synkronisera endast e-postmeddelanden som skickats till mig", ((Boolean)buffer[0]).booleanValue());
        chk.setListener(this);
        addItem(12, chk);
        id.property = 7;
        loadValue(id, buffer, readOnly);
        // The signature pair is hidden only when it is both off and locked. Items 7 and 10 are
        // then absent, so readItemValue yields null for them and setAccountSetting leaves
        // pendingChanges unchanged.
        if(((Boolean)buffer[0]).booleanValue() || !readOnly[0]) {
            addItem(10, new CheckBoxItem(nextId(true), "Anv\u00e4nd signatur", ((Boolean)buffer[0]).booleanValue(), !readOnly[0]));
            id.property = 6;
            loadValue(id, buffer, readOnly);
            // A missing signature is shown as an empty field rather than passed on as null.
            addItem(7, new TextFieldItem(nextId(true), "Signatur", buffer[0] == null ? "" : (String)buffer[0], 2, 786432, -5, !readOnly[0]));
        }
        // The reply-to field appears only when the account advertises that feature for the mail
        // service; commandAction later focuses key 11 on an invalid address.
        if(account.hasExtraFeature("reply-to", (short) 256)) {
            id.property = -3;
            loadValue(id, buffer, readOnly);
            TextFieldItem addr = new TextFieldItem(nextId(true), "Vilken adress vill du anv\u00e4nda n\u00e4r n\u00e5gon svarar p\u00e5 ett e-postmeddelande som har skickats fr\u00e5n det h\u00e4r kontot?", (String)buffer[0], 1, 786433, -5, !readOnly[0]);
            addr.setListener(this);
            addItem(11, addr);
        }
        rebuild();
        resetCommands();
        addCommand(Commands.save);
        addCommand(Commands.back);
    }

    private void showStatus() {
        byte network = AccountManager.getNetworkState().getStatus();
        // Statuses 0 and 3 count as offline, and the switch below treats them the same way.
        boolean online = network != 0 && network != 3;
        setTitle("Statusinformation");
        clearItems();
        int nextId = nextId(true);
        StringBuffer status = new StringBuffer();
        byte current = AccountManager.getNetworkState().getStatus();
        status.append("Status").append(" ");
        // Status 2 reads as connected only when this account's own connection state is 1; other
        // status values add no word.
        switch(current) {
        case 0:
        case 3:
            if(NetworkMonitor.isIdle())
                status.append("Inaktiv");
            else
                status.append("Fr\u00e5nkopplad");
            break;
        case 1:
            status.append("Registrerar");
            break;
        case 2:
            if(account.connectionState != 1)
                status.append("Fr\u00e5nkopplad");
            else
                status.append("Ansluten");
            break;
        default:
            break;
        }
        status.append(' ');
        // While the network is offline (0 or 3) a fixed 2 replaces the live connection state in
        // the icon choice.
        addItem(0, new TextItem(nextId, null, status.toString(), DefaultIcons.iconFor(account.accountStatus, online ? account.connectionState : (byte) 2, account.getSyncState())));
        nextId = nextId(true);
        String errorParam[] = {
            account.accountName
        };
        String label;
        // Only statuses 4, 6 and 7 produce a message; status 7 looks up a resource text keyed by
        // ErrorCode.code as a string, and every other status leaves an empty line.
        switch(account.accountStatus) {
        case 4:
            label = ErrorBuilder.format("Autentiseringen f\u00f6r {0} misslyckades", errorParam);
            break;

        case 6:
            label = "Abonnemangstiden f\u00f6r kontot har upph\u00f6rt att g\u00e4lla. Kontakta din tj\u00e4nsteleverant\u00f6r f\u00f6r att f\u00f6rnya abonnemanget.";
            break;

        case 7:
            label = ResourceStrings.getText((new StringBuffer()).append(ErrorCode.code).append("").toString());
            break;

        default:
            label = "";
            break;
        }
        addItem(1, new TextItem(nextId, null, label, -1));
        nextId = nextId(true);
        StringBuffer data = new StringBuffer();
        // Mail is always listed as enabled, calendar follows the live enabled flag, and contact
        // search is always listed as disabled.
        account.appendServiceInfo(data, (short) 256, "E-post", true);
        account.appendServiceInfo(data, (short) 257, "Kalender", account.isCalendarEnabled());
        account.appendServiceInfo(data, (short) 261, "S\u00f6k efter kontakter", false);
        addItem(2, new TextItem(nextId, "Tj\u00e4nster:", data.toString(), -1));
        rebuild();
        resetCommands();
        // Refresh-data asks for confirmation first; its OK is handled in handleDialogResult under
        // state 2.
        addCommand(Commands.showLog);
        addCommand(Commands.sendLog);
        addCommand(Commands.refreshData);
        addCommand(Commands.back);
    }

    /**
     * Called from showNotify, so the status page is rebuilt each time this screen becomes visible
     * again; other states are left as they are.
     */
    public final void refreshStatusIfNeeded() {
        if(state == 2) {
            showStatus();
            UiFacade.startHandlerThread();
        }
    }

    /**
     * Two layouts share this tab: the checkbox list when editingFolders is set, otherwise the
     * preset chooser.
     */
    private void showFolders(boolean firstTime) {
        account.serviceHandler.addListener(this);
        setTitle("E-postmappar");
        reset(firstTime);
        addItem(0, new TextItem(nextId(true), null, "Vilka mappar vill du synkronisera?", -1));
        if(editingFolders) {
            for(int j = 0; j < folderSelected.length; j++) {
                Folder folder = (Folder)folderList.valueAt(j);
                // Folder types 2, 3, 4 and 5 get no checkbox; the save loop skips the same types,
                // so their synced flag is never changed here.
                if(folder.type == 2 || folder.type == 5 || folder.type == 4 || folder.type == 3)
                    continue;
                FormItem chk = new CheckBoxItem(nextId(true), folder.getName(), folderSelected[j]);
                // Type 1 folders get a checkbox without a listener, so toggling them raises no
                // onResult event.
                if(folder.type != 1)
                    chk.setListener(this);
                // Keys follow the folder index plus 1, while saveFormValues reads back by display
                // position and corrects for skipped folders.
                addItem(j + 1, chk);
            }

            // Returning here leaves out the chooser and its note while the custom list is open.
            return;
        }
        // The option order matches the preset switch in saveFormValues: 0 inbox only, 1 default
        // folders plus inbox, 2 all folders, 3 custom, which keeps the current checkboxes.
        String foldersOptions[] = {
            "Endast inkorgen", "hela inkorgen", "Alla mappar", "Anpassad"
        };
        Z7Setting id = new Z7Setting((short) 256, 0, 4);
        Object buffer[] = new Object[1];
        loadValue(id, buffer, null);
        // Setting property 4 holds the preset index, read as an Integer and used directly as the
        // initial selection.
        ChoiceItem spinner = new ChoiceItem(null, foldersOptions, nextId(true), (short) 4, ((Integer)buffer[0]).intValue(), true);
        spinner.setListener(this);
        addItem(1, spinner);
        addItem(2, new TextItem(nextId(true), null, "Meddelandena som finns i dessa mappar \u00e4r skrivskyddade, men du kan lagra meddelanden i dina \u00f6vriga mappar.", -1));
    }

    private void showCalendar(boolean firstTime) {
        account.serviceHandler.addListener(this);
        reset(firstTime);
        setTitle("Kalender");
        int nextId = nextId(true);
        boolean readOnly[] = new boolean[1];
        Object buffer[] = new Object[1];
        Z7Setting id = new Z7Setting((short) 257, 0, -10001);
        loadValue(id, buffer, readOnly);
        CheckBoxItem act = new CheckBoxItem(nextId, "Synkronisera kalendern?", ((Boolean)buffer[0]).booleanValue(), !readOnly[0]);
        act.setListener(this);
        addItem(1, act);
        // The reminders checkbox exists only while calendar sync reads as on, counting a pending
        // toggle; onResult redraws the tab after a toggle so that it appears or disappears.
        if(((Boolean)buffer[0]).booleanValue()) {
            id.property = -1;
            loadValue(id, buffer, readOnly);
            addItem(3, new CheckBoxItem(nextId, "Aktivera p\u00e5minnelser", ((Boolean)buffer[0]).booleanValue(), !readOnly[0]));
        }

        addItem(4, new TextItem(nextId, null, "Hur m\u00e5nga data ska finnas p\u00e5 din enhet?", -1));
        ChoiceItem dropdown;
        String options[] = formatDayOptions(DayOptions.FORWARD);
        id.property = -2;
        loadValue(id, buffer, readOnly);
        // If the stored value is not among the forward options, indexOfValue returns -1 and that
        // is passed as the default selection.
        int defval = indexOfValue(DayOptions.FORWARD, ((Integer)buffer[0]).intValue());
        dropdown = new ChoiceItem("Fr\u00e5n idag och fram\u00e5t till", options, nextId, (short) 4, defval, !readOnly[0]);
        dropdown.setListener(this);
        dropdown.setShowLabel(true);
        addItem(5, dropdown);
        options = formatDayOptions(DayOptions.BACKWARD);
        id.property = 1;
        loadValue(id, buffer, readOnly);
        // The backward setting is stored one higher than the option value, so 1 is subtracted here
        // and storeSpinnerValue adds it back with offset 1. For example, a stored 8 selects the
        // option equal to 7.
        defval = indexOfValue(DayOptions.BACKWARD, ((Integer)buffer[0]).intValue() - 1);
        dropdown = new ChoiceItem("Fr\u00e5n idag och bak\u00e5t till", options, nextId, (short) 4, defval, !readOnly[0]);
        dropdown.setListener(this);
        dropdown.setShowLabel(true);
        addItem(6, dropdown);
    }

    /**
     * Scans from the end, so with duplicate values the last index wins; -1 means not found.
     */
    private static int indexOfValue(int values[], int find) {
        for(int i = values.length; --i >= 0;)
            if(values[i] == find)
                return i;

        return -1;
    }

    /**
     * Fills the labels from the last index down to 0. Zero and one get fixed singular or plural
     * texts, and other values are formatted into the "{0} dagar" pattern.
     */
    private static String[] formatDayOptions(int options[]) {
        String numArgs[] = new String[1];
        String result[] = new String[options.length];
        int i = options.length;
        do {
            if(--i < 0)
                break;
            int days = options[i];
            switch(days) {
            case 0:
                result[i] = "0 dagar";
                break;

            case 1:
                result[i] = "1 dag";
                break;

            default:
                numArgs[0] = Integer.toString(days);
                result[i] = ErrorBuilder.format("{0} dagar", numArgs);
                break;
            }
        } while(true);
        return result;
    }

    /**
     * The payload tells the dialogs apart: an Account payload comes from the calendar takeover
     * question raised on save, and dialogState 3 from the delete prompt. The remaining OK cases
     * follow state: 2 means refresh data, and 1 or 3 means the discard-changes question raised by
     * back.
     */
    public final void handleDialogResult(Command command, Alert quitAlert) {
        Object payload = quitAlert.getPayload();
        if(command == quitAlert.okCommand) {
            // The delete check runs first because dialogState 3 is set only by the delete
            // prompt; this path returns before the shared clean-up at the end.
            if(dialogState == 3) {
                quitAlert.dismiss();
                String accountDeletion = ErrorBuilder.format("Tar bort kontot '{0}'...", new String[] {
                    account.accountName
                });
                showMessage(accountDeletion, 128, null);
                dialogState = 0;
                TaskScheduler.submitLogout(account);
                return;
            }
            // Confirming the takeover disables the calendar on the payload account, which is the
            // other account, and drops the pending calendar toggle before applying the remaining
            // changes.
            if(payload instanceof Account) {
                TaskScheduler.submitDisableService((Account)payload, account, (short) 257);
                pendingChanges.remove(new Z7Setting((short) 257, 0, -10001));
                reloadAccount();
            } else
            if(state == 2) {
                Logger.notice("REFRESH DATA");
                // The screen is passed as the task's callback, and the wait alert carries the task
                // id.
                int taskId = TaskScheduler.submitRefreshData(account, this);
                showAlert(new Alert("V\u00e4nta...", 256, taskId));
            } else
            if(state == 1 || state == 3) {
                if(quitAlert.isConfirmed())
                    quitAlert.confirm();
                // Returning to the main menu highlights the entry that was open, because
                // setMenuState receives the old state before it is reset to 0.
                buildMainMenu();
                setMenuState(state);
                state = 0;
                Z7Socrates.show(this);
                UiFacade.startHandlerThread();
            }
        } else
        if(payload instanceof Account) {
            Z7Setting id = new Z7Setting((short) 257, 0, -1);
            pendingChanges.remove(id);
            id.property = -10001;
            pendingChanges.remove(id);
            reloadAccount();
        } else
        if(dialogState == 3) {
            buildMainMenu();
            setMenuState(state);
            state = 0;
            Z7Socrates.show(this);
            UiFacade.startHandlerThread();
        }
        dialogState = 0;
        dismissAlert(quitAlert);
    }

    /**
     * While state is 0 the event is a menu pick and selectedIndex is the picked item's code; after
     * that, events come from controls in the open sub-form.
     */
    public final void onResult(FormBase form, FormItem item, int event) {
        // On the main menu the icon is kept only for the delete pick, so it stays visible behind
        // the confirmation; inside sub-forms it is always cleared.
        if(state == 0) {
            if(selectedIndex != 4)
                setIcon((Image) null);
        } else {
            setIcon((Image) null);
        }
        if(state == 0) {
            // Until the sub-form is closed through back or a dialog, later events reach the
            // sub-form branches below.
            state = selectedIndex;
            if(state == 1) {
                // The menu gets one entry per tab, checked against the same flags that filled
                // itemIds in the constructor.
                MenuScreen menu = new MenuScreen();
                menu.setCommandListener(this);
                menu.setTitle((new StringBuffer()).append(account.accountName).append(" ").append("E-post Direkt Main").toString());
                menu.addEntry(0, this);
                if(FlagTable.flags[3])
                    menu.addEntry(1, this);
                if(account.hasService((short) 257))
                    menu.addEntry(3, this);
                // mode is set to no tab first so that setOption(0) sees a new tab and builds the
                // form from scratch.
                mode = -1;
                setOption(0, true);
                Z7Socrates.show(menu);
            } else
            if(state == 3) {
                setTitle("Kontoinformation");
                clearItems();
                // Message capacity defaults to 100 when the mail setting 18 is absent; the
                // explanation line is shown only when the capacity is below 500.
                int max = 100;
                Integer val = (Integer)account.serviceHandler.getValue((short) 256, 0, 18);
                if(val != null)
                    max = val.intValue();
                if(max < 500) {
                    String maxArgs[] = new String[1];
                    maxArgs[0] = (new StringBuffer()).append("").append(max).toString();
                    addItem(0, new TextItem(nextId(true), null, ErrorBuilder.format("I den h\u00e4r inkorgen kan upp till {0} av dina senaste meddelanden sparas.", maxArgs), -1));
                }
                AccountNameField txt = new AccountNameField(this, nextId(true), "Smeknamn f\u00f6r kontot", account.accountName, 2, 524288, -5, true);
                // Nicknames are capped at 16 characters; the other fields on this page are created
                // read-only.
                txt.maxLength = 16;
                addItem(1, txt);
                // A valid e-mail gets the e-mail label; otherwise the localized user-name label is
                // used, with a Swedish fallback.
                String key = Validator.isValidEmail(account.email) ? "E-postadress" : ResourceStrings.lookupOrDefault("credentials_page.lb.user_name", account.language, "Anv\u00e4ndarnamn");
                addItem(2, new TextFieldItem(nextId(true), key, account.email, 2, 524288, -5, false));
                if(account.accountType == 0 || account.accountType == 1)
                    addItem(3, new TextFieldItem(nextId(true), "Anslutningens ID", Integer.toString(account.connectionId), 2, 524288, -5, false));
                rebuild();
                resetCommands();
                addCommand(Commands.save);
                addCommand(Commands.back);
                // Sets mode to the first tab id so that mode-based branches do not treat this page
                // as the calendar or folders tab.
                mode = itemIds[0];
            } else
            if(state == 2)
                showStatus();
            else
            if(state == 4) {
                String deleteArgs[] = {
                    account.accountName
                };
                dialogState = 3;
                showMessage(ErrorBuilder.format("Vill du ta bort kontot '{0}'?", deleteArgs), 32, this);
            }
        } else
        if(FlagTable.flags[3] && mode == 1 && (item instanceof ChoiceItem)) {
            int selected = ((ChoiceItem)item).getSelectedIndex();
            if(event == 8) {
                Z7Setting id = new Z7Setting((short) 256, 0, 4);
                pendingChanges.put(id, new Integer(selected));
                if(selected == 3 && !((ChoiceItem)item).isSkipped()) {
                    editingFolders = true;
                    showFolders(true);
                }
            }
        } else
        if(mode == 3 && event == 8) {
            if(item instanceof CheckBoxItem) {
                CheckBoxItem chk = (CheckBoxItem)getItem(1);
                boolean enabled = chk.checked;
                Z7Setting id = new Z7Setting((short) 257, 0, -10001);
                if(enabled != account.isCalendarEnabled()) {
                    setAccountSetting((short) 257, 0, -10001, 1);
                    id.property = -1;
                    Object buffer[] = new Object[1];
                    loadValue(id, buffer, null);
                    pendingChanges.put(id, buffer[0]);
                } else {
                    pendingChanges.remove(id);
                    id.property = -1;
                    pendingChanges.remove(id);
                }
                showCalendar(true);
                UiFacade.startHandlerThread();
                return;
            }
        } else
        if(item != null && item == getItem(11) && event == -1) {
            TextFieldItem text = (TextFieldItem)getItem(11);
            final String t = text.text;
            if(t.length() > 0 && !Validator.isValidEmail(t))
                showMessage("Kontrollera e-postadress", 4096, null);
        }
    }

    public final void commandAction(Command c, Displayable disp) {
        // While the custom folder list is open, any command saves the checkboxes and returns to
        // the chooser, with the preset stored as 3 (custom).
        if(FlagTable.flags[3] && editingFolders) {
            saveFormValues();
            Z7Setting id = new Z7Setting((short) 256, 0, 4);
            pendingChanges.put(id, new Integer(3));
            editingFolders = false;
            showFolders(true);
            return;
        }
        if(c == Commands.back) {
            // Back from any sub-form except status asks before dropping edits; the answer arrives
            // in handleDialogResult.
            if(state != 0 && state != 2)
                showMessage("Alla \u00e4ndringar som har gjorts kommer att ignoreras. Vill du forts\u00e4tta?", 8, this);
            else
            if(state == 0) {
                SettingsDisplay display = new SettingsDisplay();
                int pos = AccountManager.getAccountList().getAccounts().indexOf(account);
                // An account missing from the list gives -1, which is clamped to 0, so the
                // settings list opens at position 2.
                if(pos < 0)
                    pos = 0;
                display.setMenuState(pos + 2);
                // The new display returns to the screen two steps back, skipping the previous
                // screen.
                Displayable prev = ((FormBase)getPreviousScreen()).getPreviousScreen();
                display.previous = prev;
                Z7Socrates.show(display);
            } else {
                buildMainMenu();
                setMenuState(state);
                state = 0;
            }
        } else
        if(c == Commands.save) {
            if(state == 3) {
                // Account info is saved directly: the trimmed nickname must not be empty, and the
                // list is updated only when the name actually changed.
                String str = getItem(1).text.trim();
                if(str.length() == 0) {
                    showMessage("Ange ett smeknamn f\u00f6r det h\u00e4r kontot.", 4096, null);
                    return;
                }
                if(!account.accountName.equals(str)) {
                    account.accountName = str;
                    AccountManager.getAccountList().update(account);
                }
            } else {
                // Form values are collected first so that validation and the reply-to check see
                // the current tab's edits.
                saveFormValues();
                if(!validateInputs())
                    return;
                Object buffer[] = new Object[1];
                Z7Setting id = new Z7Setting((short) 256, 0, -3);
                // The reply-to check uses the pending value or the stored one, so a bad stored
                // address also blocks saving until it is corrected.
                loadValue(id, buffer, null);
                if(buffer[0] != null && (buffer[0] instanceof String) && ((String)buffer[0]).trim().length() > 0 && !Validator.isValidEmail((String)buffer[0])) {
                    showAlert(new Alert("E-postadressen \u00e4r ogiltig. Ange en giltig e-postadress.", 4096));
                    setFocus(11);
                    return;
                }
                if(FlagTable.flags[3]) {
                    for(int j = 0; j < folderList.size(); j++) {
                        Folder f = (Folder)folderList.valueAt(j);
                        Logger.notice((new StringBuffer()).append("Checking folder:").append(f.getName()).append(" ").append(folderSelected[j]).toString());
                        // Only folders that are not of a hidden type and whose selection changed
                        // are written back to the mail store.
                        if(f.type == 2 || f.type == 5 || f.type == 4 || f.type == 3 || f.synced == folderSelected[j])
                            continue;
                        Logger.notice((new StringBuffer()).append("Saving new sync for folder:").append(f.getName()).append(" ").append(folderSelected[j]).toString());
                        f.synced = folderSelected[j];
                        account.getDataStores().getMailStore().saveFolder(f);
                    }

                }
            }
            // Any exception raised while applying reminders or the calendar switch ends in the
            // generic connection-failed message.
            try {
                if(PlatformFeatures.alarmsSupported) {
                    // A null value leaves reminder scheduling untouched; only an explicit FALSE
                    // sets the disabled flag.
                    Object value = pendingChanges.get(new Z7Setting((short) 257, 0, -1));
                    // a calendar switched on brings its stored reminder setting along
                    if(value == null && Boolean.TRUE.equals(pendingChanges.get(new Z7Setting((short) 257, 0, -10001))))
                        value = account.serviceHandler.getValue((short) 257, 0, -1);
                    boolean enabled = value != null && ((Boolean)value).booleanValue();
                    if(enabled)
                        AlarmScheduler.schedule(0L);
                    else if(Boolean.FALSE.equals(value))
                        ReminderSettings.disabled = true;
                }
                Object pendingValue = pendingChanges.get(new Z7Setting((short) 257, 0, -10001));
                Account sync;
                // Turning the calendar on while another account owns it asks first; the answer
                // comes back in handleDialogResult through the Account payload, and every other
                // case applies at once.
                if(pendingValue != null && ((Boolean)pendingValue).booleanValue() && (sync = AccountManager.getAccountList().getCalendarAccount()) != null && !sync.equals(account)) {
                    String buttonArgs[] = new String[2];
                    buttonArgs[0] = account.accountName;
                    buttonArgs[1] = sync.accountName;
                    Alert alert = new Alert(ErrorBuilder.format("Kalendern kan endast synkronisera med ett konto. Vill du synkronisera kalendern med {0} i st\u00e4llet f\u00f6r {1}?", buttonArgs), 32);
                    alert.setPayload(sync);
                    alert.setListener(this);
                    showAlert(alert);
                } else {
                    reloadAccount();
                }
            }
            catch(Exception e) {
                showMessage("Anslutningen misslyckades", 65536, null);
            }
        } else
        if(c == Commands.showLog)
            LogViewer.show();
        else
        if(c == Commands.sendLog) {
            // The wait alert has no commands, so it stays until the background log task replaces
            // it.
            Alert waitAlert = new Alert("V\u00e4nta...", 256, null);
            waitAlert.setCommands((Command) null, (Command) null);
            showAlert(waitAlert);
            UiFacade.startHandlerThread();
            Validator.startThread(new SendLogTask(this));
        } else
        if(c == Commands.refreshData) {
            String buttonArgs[] = new String[1];
            buttonArgs[0] = account.accountName;
            showMessage(ErrorBuilder.format("Den h\u00e4r processen raderar samtliga data p\u00e5 din enhet. Alla de \u00e4ndringar som inte har skickats till servern, inklusive objekt i din utkorg, kommer att raderas. Vill du uppdatera dina data?", buttonArgs), 32, this);
        } else
        if(c != Commands.ok)
            if(c == Commands.cancel) {
                if(state == -1) {
                    account.enabled = false;
                    state = 0;
                    buildMainMenu();
                    setMenuState(1);
                    Z7Socrates.show(this);
                }
            } else {
                Z7Socrates.show(getPreviousScreen());
            }
    }

    /**
     * The listener is removed first, so settings written by the apply task do not trigger
     * onSettingChanged redraws of this form.
     */
    private void reloadAccount() {
        account.serviceHandler.removeListener(this);
        Validator.startThread(new SettingsApplyTask(this));
    }

    /**
     * Validates each pending entry against the service limits and stops at the first one that is
     * too high or too low. Only properties 1, 2 and 6 have display names; failures on other
     * properties are skipped by the continue in the switch, and the loop goes on.
     */
    private boolean validateInputs() {
        Enumeration keys = pendingChanges.keys();
        do {
            if(!keys.hasMoreElements())
                break;
            Z7Setting setting = (Z7Setting)keys.nextElement();
            SettingsStore service = account.serviceHandler;
            DateRequest req = new DateRequest(setting.content, setting.context, setting.property, pendingChanges.get(setting));
            SettingLimits limits = service.getLimits(setting);
            Result error = service.validate(req);
            Object limit = null;
            String errorMsg = null;
            if(error == Result.TOO_HIGH) {
                errorMsg = "V\u00e4rdet f\u00f6r '{0}' m\u00e5ste vara l\u00e4gre \u00e4n {1}.";
                limit = limits.upperLimit;
            } else
            if(error == Result.TOO_LOW) {
                errorMsg = "V\u00e4rdet f\u00f6r '{0}' m\u00e5ste vara h\u00f6gre \u00e4n {1}.";
                limit = limits.lowerLimit;
            }
            // A missing limit object leaves limit null, so no message is shown even for a TOO_HIGH
            // or TOO_LOW result.
            if(limit != null) {
                String name = null;
                switch(req.property) {
                case 1:
                    name = "Spara meddelanden";
                    break;

                case 2:
                    name = "Gr\u00e4ns f\u00f6r trunkering";
                    break;

                case 6:
                    name = "Signatur";
                    break;

                default:
                    continue;
                }
                String msg = ErrorBuilder.format(errorMsg, new String[] {
                    name, limit.toString()
                });
                showMessage(msg, 512, null);
                return false;
            }
        } while(true);
        return true;
    }

    /**
     * Keeps pendingChanges to real differences. For example, a days field reading 7 against a
     * stored 7 removes the entry instead of storing it. The group argument is replaced by 0 when
     * the value is read and when the key is built.
     */
    private void setAccountSetting(short content, int group, int property, int itemIndex) {
        Object local;
        if(property == -10001)
            local = Validator.toBooleanObject(account.getServiceState(content) == 1);
        else
            local = account.serviceHandler.getValue(content, 0, property);
        // A null value means the item is absent or of an unhandled type, and the pending entry is
        // left untouched.
        Object value = readItemValue(itemIndex);
        if(value != null) {
            Logger.warn((new StringBuffer()).append("Store pending value? ").append(!value.equals(local)).append(" local:").append(local).append(" set:").append(value).toString());
            Z7Setting id = new Z7Setting(content, 0, property);
            if(!value.equals(local))
                pendingChanges.put(id, value);
            else
                pendingChanges.remove(id);
        }
    }

    /**
     * Converts the selected option into its stored value: values[index] plus offset. A selection
     * index outside values throws, and the method returns without changing anything. If the stored
     * value is null, nothing is compared or recorded.
     */
    private void storeSpinnerValue(int settingID, int itemIndex, int values[], int offset) {
        Object local = account.serviceHandler.getValue((short) 257, 0, settingID);
        ChoiceItem num = (ChoiceItem)getItem(itemIndex);
        int idx = 0;
        try {
            idx = num.getSelectedIndex();
            idx = values[idx] + offset;
        }
        catch(ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }
        if(local != null) {
            int value = ((Integer)local).intValue();
            Logger.info((new StringBuffer()).append("Store pending value? ").append(value != idx).append(" local:").append(value).append(" set:").append(idx).toString());
            Z7Setting id = new Z7Setting((short) 257, 0, settingID);
            if(value != idx)
                pendingChanges.put(id, new Integer(idx));
            else
                pendingChanges.remove(id);
        }
    }

    /**
     * Input type -5 with constraint bit 2 is read as an Integer, and unparsable text becomes 0.
     * Types -3 and -2 return the date, and checkboxes return the shared TRUE or FALSE objects. Any
     * other item gives null.
     */
    private Object readItemValue(int id) {
        FormItem item = getItem(id);
        if(item instanceof TextFieldItem) {
            switch(((TextFieldItem)item).getInputType()) {
            case -5:
                if((((TextFieldItem)item).getConstraints() & 2) != 0) {
                    try {
                        return Integer.valueOf(((TextFieldItem)item).text);
                    }
                    catch(NumberFormatException ex) {
                        return new Integer(0);
                    }
                }
                return item.text;

            case -3:
            case -2:
                return ((TextFieldItem)item).getDate();

            default:
                return ((TextFieldItem)item).text;
            }
        }
        if(item instanceof CheckBoxItem) {
            CheckBoxItem chk = (CheckBoxItem)item;
            if(chk.checked)
                return BoolValues.TRUE;
            else
                return BoolValues.FALSE;
        }
        return null;
    }

    /**
     * Reads the current tab's items back into pendingChanges or folderSelected; the item keys must
     * match the ones used by showSettings, showFolders and showCalendar.
     */
    private void saveFormValues() {
        switch(mode) {
        case 0:
            setAccountSetting((short) 256, 0, 1, 1);
            setAccountSetting((short) 256, 0, 2, 2);
            setAccountSetting((short) 256, 0, 11, 12);
            setAccountSetting((short) 256, 0, 7, 10);
            setAccountSetting((short) 256, 0, 6, 7);
            setAccountSetting((short) 256, 0, -3, 11);
            break;

        case 1:
            if(FlagTable.flags[3]) {
                Logger.notice("Folders pretab");
                if(editingFolders) {
                    // hidden folders have no item, so later items sit one position earlier each
                    int skip = 0;
                    for(int i = 0; i < folderSelected.length; i++) {
                        Folder f = (Folder)folderList.valueAt(i);
                        if(!editingFolders)
                            continue;
                        if(f.type == 2 || f.type == 5 || f.type == 4 || f.type == 3)
                            skip++;
                        else {
                            CheckBoxItem val = (CheckBoxItem)getItemAt(i + 1 - skip);
                            folderSelected[i] = val.checked;
                        }
                    }

                } else {
                    // In chooser mode the preset overwrites each visible folder's selection. Case
                    // 3 (custom) keeps the last checkbox choices, and hidden types are left as
                    // they are.
                    ChoiceItem spin = (ChoiceItem)getItemAt(1);
                    for(int i = 0; i < folderSelected.length; i++) {
                        Folder f = (Folder)folderList.valueAt(i);
                        if(f.type == 2 || f.type == 5 || f.type == 4 || f.type == 3)
                            continue;
                        switch(spin.getSelectedIndex()) {
                        case 0:
                            folderSelected[i] = f.type == 1;
                            break;

                        case 1:
                            folderSelected[i] = f.defaultFolder || f.type == 1;
                            break;

                        case 2:
                            folderSelected[i] = true;
                            break;

                        case 3:
                            break;

                        default:
                            folderSelected[i] = false;
                            break;
                        }
                    }

                }
            }
            break;

        case 3:
            // The calendar items exist only when the account has the calendar service, so they are
            // read only under the same check.
            if(account.hasService((short) 257)) {
                setAccountSetting((short) 257, 0, -10001, 1);
                setAccountSetting((short) 257, 0, -1, 3);
                storeSpinnerValue(-2, 5, DayOptions.FORWARD, 0);
                storeSpinnerValue(1, 6, DayOptions.BACKWARD, 1);
            }
            break;

        default:
            break;
        }
        UiFacade.startHandlerThread();
    }

    /**
     * A call with draw false does nothing. While the mail-settings menu is open, the outgoing tab
     * is saved before switching. The flag passed on is true only when the tab changes: moving from
     * tab 0 to 1 passes true, and selecting 0 again passes false.
     */
    public final void setOption(int mode, boolean draw) {
        if(!draw) return;
        if(state == 1)
            saveFormValues();
        boolean existingForm = this.mode != mode;
        this.mode = mode;
        switch(this.mode) {
          case 0:
              showSettings(existingForm);
              break;
          case 1:
              if(FlagTable.flags[3])
                  showFolders(existingForm);
              break;
          case 3:
              if(account.hasService((short) 257))
                  showCalendar(existingForm);
              break;
          default:
              break;
        }
        UiFacade.startHandlerThread();
    }

    public final void onSettingChanged(Z7Setting oldValue, Z7Setting newValue) {
        if(state == 1) {
            // Edits are saved before any redraw, so loadValue shows them again because pending
            // values take precedence.
            saveFormValues();
            if(newValue instanceof DateRequest && oldValue instanceof DateRequest) {
                DateRequest reqOld = (DateRequest)oldValue;
                DateRequest reqNew = (DateRequest)newValue;
                boolean refreshNeeded = true;
                // keep the form unless the read-only flag changed or the new value matches the pending one
                if((reqOld.flags & 1) == (reqNew.flags & 1) && pendingChanges.get(newValue) != null && !reqNew.value.equals(pendingChanges.get(newValue)))
                    refreshNeeded = false;
                if(refreshNeeded) {
                    // A redraw drops the pending edit for the changed setting, so the new stored
                    // value appears.
                    pendingChanges.remove(oldValue);
                    switch(mode) {
                    case 0:
                        showSettings(false);
                        break;
                    case 1:
                        showFolders(false);
                        break;
                    case 3:
                        showCalendar(false);
                        break;
                    default:
                        break;
                    }
                    UiFacade.startHandlerThread();
                }
            }
        }
    }

    public final void showNotify() {
        super.showNotify();
        // Keeps the status page current when returning from another screen.
        refreshStatusIfNeeded();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    public final void onTaskFinished(Task task, Result result) {
        switch(task.getType()) {
        // Task type 20 closes the wait screen and shows the main tabs; other task types are
        // ignored.
        case 20:
            FormBase.hideWaitScreen();
            MailApp.getInstance().showMainTabs(null, false);
            break;

        default:
            break;
        }
    }

    /**
     * True only for content 257 with context 0; the screen argument is unused.
     */
    static boolean isCalendarFlag(AccountSettingsScreen screen, short content, int context)
    {
        if(content == 257 && context == 0)
            return true;
        else
            return false;
    }

}
