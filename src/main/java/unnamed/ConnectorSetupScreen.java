/*
 * Runs a paged account-setup wizard on one form, with the integer step field recording which page
 * is showing. Each show method sets step, rebuilds the form's items under integer keys and re-adds
 * its commands. commandAction then branches on the command and the step to check input, copy
 * fields into the shared ConnectorSettings through saveField, and pick the next page or start a
 * login or server task. The results of those tasks come back through handleAlert, which opens the
 * follow-up page by sub-code, and through handleDialogResult, which handles cancelled progress
 * alerts and the certificate prompt. The first constructor sets up a new connector; the second
 * builds a re-login page (step 11) for an existing Account.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The form is its own command listener and form-item listener. Some informational pages are shown
 * on a separate BaseScreen instead, but they still send their commands back to this object.
 */
public final class ConnectorSetupScreen extends FormBase 
                         implements AttachTarget, ResultCallback, CommandListener, ResultListener {
    /**
     * Holds the separate screen used for text-only pages (steps 2, 6 and 12). Each such page
     * replaces it with a new BaseScreen before showTextPage displays it.
     */
    private BaseScreen form;
    /**
     * The current page number, read by commandAction, onResult and handleDialogResult. The values
     * set in this class are 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 15, 16, 17, 18 and 19.
     * showLoginForm leaves it unchanged.
     */
    private int step;
    /**
     * 0 for account type 2 and 1 for account type 3, set in init. It picks the "POP" or "IMAP"
     * summary label and the default incoming ports: 110/143 without SSL and 995/993 with SSL.
     */
    private int protocol;
    /**
     * When true, init opens on the staged-info page and the user-name and connection-ID fields are
     * created read-only, since their editable flag is !provisioning.
     */
    private boolean provisioning;
    /**
     * Read from key 70 only when provisioning. When true, password fields show the fixed text
     * "tempPassword" and are read-only, Back is left out, and login stores an empty string under
     * key 15 instead of the field text.
     */
    private boolean passwordSet;
    /**
     * Decides where Back from step 2 goes. When true (the page was reached from step 12) Back
     * returns to the setup-complete page; when false it returns to the get-started page.
     */
    private boolean fromReauth;
    /**
     * These are created only when a brand disclaimer text is found. commandAction matches them by
     * identity, so until then the disclaimer branches cannot match a non-null command.
     */
    private Command disclaimerOk, disclaimerCancel;
    /**
     * Holds the index chosen on the get-started page, pushed on Next and popped by showGetStarted.
     * Going back therefore restores the earlier choice instead of resetting it to 0.
     */
    private Stack stepHistory;
    /**
     * Settings map read and written by integer keys. The form items use the same keys, so
     * saveField can copy a field to its setting directly, and the map is what
     * LoginTask.start(connector) receives.
     */
    private ConnectorSettings connector;
    /**
     * Assigned in this class only by the re-login constructor. It drives the step 11 login, the
     * step 11 cancel handling, the certificate-warning text and the step 20 dialog branch.
     */
    Account account;

    /**
     * Sets up a new connector. It reads the preset-password flag, may give the connector a default
     * brand, picks an icon, and lets init choose the first page.
     */
    public ConnectorSetupScreen(ConnectorSettings holder, boolean provisioning) {
        super(Z7Socrates.getCurrent());
        step = 0;
        this.provisioning = false;
        passwordSet = false;
        fromReauth = false;
        Logger.notice("CONNECTOR:" + holder);
        setTitle(holder.getString(11, ""));
        stepHistory = new Stack();
        connector = holder;
        // The real provisioning value must be stored before the key 70 check below and before
        // init, because both branch on it.
        this.provisioning = provisioning;
        
        // Key 70 may be stored as Boolean, as Integer (any non-zero value is true) or as String
        // (only the exact text "true" counts). For example, Integer 0 gives false and "TRUE" gives
        // false. Any other type is only logged and leaves passwordSet false.
        if (this.provisioning) {
            Object o = connector.get(70);
            if (o == null) {
                Logger.warn("PROVISION_PASSWORD_SET not defined");
            } else {
                if (o instanceof Boolean) {
                    passwordSet = ((Boolean)o).booleanValue();
                } else if (o instanceof Integer) {
                    passwordSet = (((Integer)o).intValue() != 0);
                } else if (o instanceof String) {
                    passwordSet = ((String)o).equals("true");
                } else {
                    Logger.debug("PROVISION_PASSWORD_SET unknown class type: " + o.getClass().getName());
                }
            }
        }
                            
        // A missing key 10 counts as type 1 and a missing key 50 counts as account type 1. isIsp
        // marks account types 2 and 3.
        short type = holder.getShort(10, (short) 1);
        int accountType = holder.getInt(50, 1);
        boolean isIsp = (accountType == 2 || accountType == 3);
        // connectors without a brand of their own get the "work" brand
        if ((holder.getString(1052675, null) == null)
                && (type == 0 || type == 3 || type == 1 || holder.getString(49, null) == null)) {
            // The "work" brand is only written when key 1052675 is absent and either the type is
            // 0, 1 or 3 or no brand exists yet; account types 2 and 3 never receive it here.
            // Example: type 2, brand "abc", no key 1052675 gives a false condition, so the brand
            // stays "abc".
            if (!isIsp) {
                Logger.notice("WORK BRAND:" + holder.getString(49, null) + " "
                        + type);
                holder.put(49, "work");
            }
        }
        // The icon loader returns a shared placeholder instance when it has no brand icon,
        // detected here by identity. In that case the default icon is used instead.
        final Image image = IconLoader.loadIcon(holder.getString(49, null));
        if (image == DefaultIcons.PLACEHOLDER) {
            setIcon(IconLoader.defaultIcon());
        } else {
            setIcon(image);
        }
        Logger.notice("Connector brand:" + holder.getString(49, null));
        // The listener is set before init, so commands added by the first page already reach
        // commandAction.
        setCommandListener(this);
        init(holder);
    }
    
    /**
     * Builds the re-login page for an existing account. It fixes step at 11, attaches the request
     * address to the account and registers the account in the account list before any page is
     * built. connector stays null until initReauthenticate replaces it.
     */
    public ConnectorSetupScreen(RequestTarget address, Account account) {
        super(Z7Socrates.getCurrent());
        step = 0;
        provisioning = false;
        passwordSet = false;
        fromReauth = false;        
        // Step 11 sends Ok to the password-login branch, makes Cancel and Back deactivate the
        // account, and makes a confirmed certificate warning log this account in instead of the
        // connector.
        step = 11;
        this.account = account;
        this.account.address = address;
        AccountManager.getAccountList().register(account);
        
        setTitle(account.accountName);
        // The icon is loaded by the account.language value and, unlike the first constructor, is
        // used without the placeholder check.
        Image image = IconLoader.loadIcon(account.language);
        setIcon(image);
        
        initReauthenticate(account);
    }
    
    /**
     * Picks the first page. Provisioning wins over every type. Otherwise types 0 and 1 open the
     * get-started page, and type 3 opens the OWA address page when Config.owaUrl is set or the
     * server entry page when it is not. Any other type is decided by account type (key 50): 1
     * opens a disclaimer or the login form, 2 opens the POP details form, and 3 opens the IMAP
     * details form.
     */
    private void init(ConnectorSettings holder) {
        short type = holder.getShort(10, (short) 1);
        clearItems();
        
        // The provisioning page comes first because the staged flow later picks its own form by
        // type on Next (case 19).
        if (provisioning) {
            showStagedInfo();
            
        } else if (type == 0 || type == 1) {
            showGetStarted();
            setLayout(3, 2);
            
        } else if (type == 3) {
            if (Config.owaUrl != null) {
                showOwaUrl();
            } else {
                showExchangeServerEntry();
            }
            
        } else {
            // Account types other than 1, 2 and 3 match no case, so the form stays empty and only
            // the layout below is applied.
            switch (holder.getInt(50, 1)) {
            case 1:
                // The "msn" brand goes straight to the login form without looking for a
                // disclaimer.
                if (!"msn".equals(holder.getString(49, null))) {
                    // show the brand's disclaimer first, if it has one
                    clearItems();
                    // A null default means a missing key yields null, which is the signal that
                    // this brand has no disclaimer, and the code falls through to the login form.
                    String disclaimer = ResourceStrings.lookupOrDefault("isp.disclaimer.text",
                            holder.getString(49, null),
                            null);
                    if (disclaimer != null) {
                        disclaimer = ErrorBuilder.format(disclaimer, null);
                        final String ok = ResourceStrings.lookupScoped("isp.disclaimer.textok",
                                holder.getString(49, null));
                        disclaimerOk = new Command(ok, Command.OK, 1);
                        final String cancel = ResourceStrings.lookupScoped("isp.disclaimer.textcancel",
                                holder.getString(49, null));
                        disclaimerCancel = new Command(cancel, Command.CANCEL, 1);
                        addItem(6,
                                new TextItem(nextId(true), null, disclaimer, -1));
                        resetCommands();
                        addCommand(disclaimerOk);
                        addCommand(disclaimerCancel);
                        // Returning early skips setLayout(3, 3) below. commandAction applies that
                        // layout itself once disclaimerOk is chosen and the login form is built.
                        return;
                    }
                }
                showLoginForm();
                break;
                
            case 2:
                protocol = 0;
                showAccountDetailsForm();
                break;
                
            case 3:
                protocol = 1;
                showAccountDetailsForm();
                break;
            }
            // Applied after every account-type case, including the case where no page was added.
            setLayout(3, 3);
        }
    }
    
    /**
     * Builds the re-login page: a user-name field from account.email, a password field, and a
     * save-password box when the account is enabled. All three items share one id. The log line
     * records only whether account.username is set, not its value.
     */
    private void initReauthenticate(Account account) {
        Logger.warn("initReauthenticate() "
                + " " + account.accountName
                + " un:" + account.email
                + " pw:" + (account.username != null));
        // One id from nextId is reused for every item on this page.
        int id = nextId(true);
        
        // The second constructor leaves connector null. Without an object here, the brand lookups
        // on key 49 below would throw instead of returning null and falling back to the built-in
        // labels.
        if(this.connector == null) {
            this.connector = new ConnectorSettings();
        }
        TextFieldItem userField = new TextFieldItem(id, 
                ResourceStrings.lookupOrDefault("credentials_page.lb.user_name", 
                        this.connector.getString(49, null), "Användarnamn"), 
                        account.email, 2, 
                786432, -5, false);
        if (!Config.hintsSupported) {
            userField.setHint("MIDP_LOWERCASE_LATIN");
        }
        
        addItem(20, userField);
        
        // The password text is filled from account.username only when savePassword is set;
        // otherwise the field starts empty.
        TextFieldItem passwordField = new TextFieldItem(id, 
                ResourceStrings.lookupOrDefault("credentials_page.lb.password", this.connector.getString(49, null),
                "Lösenord"), 
                account.savePassword ? account.username : "", 2, 
                851968, 
                -5, true);
        if (!Config.hintsSupported) {
            passwordField.setHint("MIDP_LOWERCASE_LATIN");
        }
        
        addItem(15, passwordField);
        setFocus(15);
        // The save-password box (key 3) exists only for enabled accounts, which is why the step 11
        // Ok branch checks item 3 for null before reading it.
        if(account.enabled){
            CheckBoxItem checkBox = new CheckBoxItem(id, "Spara lösenord", account.savePassword);
            addItem(3, checkBox);
        }
        // resetCommands runs first so that Ok and Cancel are the only commands left on this page.
        resetCommands();
        addCommand(Commands.ok);
        addCommand(Commands.cancel);
        setCommandListener(this);
    }
    
    /**
     * Shows the provisioning notice (step 19). The text receives the connector name (key 11) as
     * {0} and the brand's user-name label as {1}. On Next, case 19 chooses the form by type; Back
     * at step 19 falls to the default branch and returns to the previous screen.
     */
    private void showStagedInfo() {
        Logger.warn("ShowStagedInfo()");
        step = 19;
        clearItems();
        // The label lookup repeats the one used by the login forms, so the notice names the same
        // field the user will see next.
        final String[] formatArgs = {
                connector.getString(11, null),
                ResourceStrings.lookupOrDefault("credentials_page.lb.user_name", this.connector.getString(49, null),
                "Användarnamn")
        };
        
        addItem(0,
                new TextItem(nextId(true), null,
                        ErrorBuilder.format("E-postkontot {0} är färdigt för inloggning. "
                        + "Du kommer att skickas vidare till {1} och sidan med "
                        + "inloggningsuppgifter för kontot. Klicka på Tillbaka om du vill "
                        + "hoppa över det här steget.",
                        formatArgs), -1));
        resetCommands();
        addCommand(Commands.next);
        // When the password is preset there is nothing to go back and change, so only Next is
        // offered.
        if (!passwordSet) {
            addCommand(Commands.back);
        }
    }
    
    /**
     * Builds the user-name/password login form, plus a server choice when there are several
     * servers and an e-mail field when key 68 is set. It does not set step. From init or the
     * disclaimer it stays 0, which commandAction treats like step 17. From the staged page,
     * provisioning sends Log in to the password-only branch.
     */
    private void showLoginForm() {
        clearItems();
        String strUser = ResourceStrings.lookupOrDefault("credentials_page.lb.user_name",
                this.connector.getString(49, null), "Användarnamn");
        int id = nextId(true);

        String strDomain = "";
        // The server choice (key 4) appears only when key 46 lists more than one server. With one
        // or none, login uses list entry 0, when a list exists, for key 34.
        if (connector.getList(46) != null && connector.getList(46).size() > 1) {
            ObjectSet c = connector.getList(46);
            String[] selections = new String[c.size()];
            ElementArray iterator = c.copyElements();
            
            String domain = connector.getString(20, null);
            int selectedIndex = 0;
            int index = 0;
            // preselect the server matching the domain of the stored address
            if (domain != null) {
                int i = domain.indexOf('@');
                if (i >= 0) {
                    domain = domain.substring(i + 1);
                } else {
                    domain = null;
                }
            }
            
            // Each choice label is the server's key 52 value. If several entries match the domain,
            // the last one found is preselected.
            while (iterator.hasNext()) {
                ConnectorSettings server = (ConnectorSettings) iterator.next();
                selections[index] = server.getString(52, null);
                if (selections[index].equals(domain)) {
                    selectedIndex = index;
                }
                index++;
            }
            
            String title = ResourceStrings.lookupScoped("credentials_page.server_selection_text",
                    this.connector.getString(49, null));
            FormItem formItem = (FormItem) new ChoiceItem(title,
                    selections,
                    nextId(true),
                    (short) 4,
                    selectedIndex,
                    this);
            // For the "msn" brand, "@" plus the first server value becomes the default user-name
            // text, used only when key 20 is missing.
            if ("msn".equals(connector.getString(49, null))) {
                strDomain = '@' + ((ChoiceItem) formItem).getValue(0);
                ((ChoiceItem) formItem).setListener(this);
            }
            addItem(4, formItem);
        }

        // The stored user name wins over the "msn" default. The field is read-only while
        // provisioning.
        TextFieldItem field = new TextFieldItem(id, 
                strUser,
                connector.getString(20, strDomain),
                2,
                524288,
                -5,
                !this.provisioning);
        
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        addItem(20, field);
        
        // A preset password shows the fixed placeholder and locks the field. Otherwise the field
        // shows the stored key 15 value or an empty string.
        field = new TextFieldItem(id, 
                ResourceStrings.lookupOrDefault("credentials_page.lb.password",
                    this.connector.getString(49, null), "Lösenord"),
                passwordSet ? "tempPassword" : connector.getString(15, ""),
                2,
                851968,
                -5,
                !passwordSet);
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        
        addItem(15, field);
        
        // Key 68 adds an e-mail field prefilled from key 69. A bare domain such as "example.com"
        // becomes "@example.com", text that already contains '@' is kept, and an empty value stays
        // empty.
        if (connector.getBoolean(68, false)) {
            String strPrefilledEmail = connector.getString(69, "");
            if (strPrefilledEmail.indexOf('@') == -1 &&
                strPrefilledEmail.length() > 0)
                strPrefilledEmail = '@' + strPrefilledEmail;
            
            TextFieldItem emailItem = new TextFieldItem(id, 
                "E-postadress:",
                strPrefilledEmail,
                2,
                786433,
                -5,
                true);
            addItem(1052676, emailItem);
        }
        
        // Log in is always offered; Back only when the password is not preset, the same rule as
        // the other credential pages.
        resetCommands();
        addCommand(Commands.logIn);
        if (!passwordSet) {
            addCommand(Commands.back);
        }
    }
    
    /**
     * Builds the POP/IMAP details page (step 7): e-mail (1052676), password (1052679) and user
     * name (1052685). Each item key equals its settings key, so the step 7 Log in branch can save
     * them with saveField before starting the login. handleAlert sub-code 4 opens the
     * incoming-server page, and sub-code 7 rebuilds this page.
     */
    private void showAccountDetailsForm() {
        step = 7;
        // The protocol is written under key 1052675 every time this page opens. Because of that, a
        // later constructor pass would skip giving the connector the "work" brand.
        connector.put(1052675, new Integer(protocol));
        clearItems();
        
        String email = connector.getString(1052676, "");
        int id = nextId(true);
        
        addItem(0, new TextItem(id, null, "Ange dina inloggningsuppgifter", -1));
        addItem(1052676, 
                new TextFieldItem(id,
                "E-postadress:",
                email,
                2,
                786433,
                -5,
                true));
        
        // Back from step 8 rebuilds this page from the stored values, so what was typed and saved
        // earlier reappears.
        String p = connector.getString(1052679, "");
        TextFieldItem field = new TextFieldItem(id, 
                "Lösenord",
                p,
                2,
                851968,
                -5,
                true);
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        addItem(1052679, field);
        
        String u = connector.getString(1052685, "");
        field = new TextFieldItem(id, 
                "Användarnamn",
                u,
                2,
                524288,
                -5,
                true);
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        addItem(1052685, field);

        setLayout(3, 3);
        resetCommands();
        addCommand(Commands.logIn);
        addCommand(Commands.back);
    }
    
    /**
     * Builds the incoming-server page (step 8): server name, port, an SSL box and, for account
     * type 3, an NTLM box. The SSL box reports to onResult, which replaces the port field with the
     * matching default.
     */
    private void showIncomingServerForm() {
        step = 8;
        clearItems();
        String email = connector.getString(1052676, "");

        // The server name defaults from the address only while none is stored, so an edited name
        // survives Back from the next page.
        boolean noServer = connector.getString(1052677, "").length() == 0;
        if (noServer && connector.getInt(50, 1) == 3) {    
            connector.put(1052677, "imap." + email.substring(email.indexOf('@') + 1));
        } else if (noServer) {
            connector.put(1052677, "pop." + email.substring(email.indexOf('@') + 1));
        }
        int id = nextId(true);
        String serverName = connector.getString(1052677, "");
        addItem(1052677, 
                new TextFieldItem(id,
                "Server för inkommande e-post", 
                serverName,
                2,
                524288,
                -5,
                true));
        
        // The port field uses constraint 2. saveField therefore stores it as an Integer when it
        // parses; otherwise it stores the text. When nothing is stored the default is 110 for POP
        // and 143 for IMAP.
        addItem(1052686,
                new TextFieldItem(id, 
                "Port",
                connector.getInt(1052686,
                protocol == 0 ? 110 : 143) + "",
                2,
                2,
                -5,
                true));

        // Toggling SSL resets the port field to 995/993 or 110/143 through onResult, discarding a
        // typed port.
        CheckBoxItem sslBox = new CheckBoxItem(id, "Använd SSL", connector.getBoolean(1052683, false));
        sslBox.setListener(this);
        addItem(1052683, sslBox);
        
        // Only account type 3 offers NTLM. For other types, key 1052688 keeps the false value
        // stored by the step 7 login branch.
        if (connector.getInt(50, 1) == 3) {
            addItem(1052688,
                    new CheckBoxItem(id, "Använd NTLM-autentisering ",
                    connector.getBoolean(1052688, false)));
        }        
        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);
    }
    
    /**
     * Builds the outgoing-server page (step 9): SMTP host and port, SSL, require-authentication, a
     * "same as incoming" box (key 6) and separate outbound user-name/password fields. onResult
     * keeps the editable states consistent as the boxes change.
     */
    private void showOutgoingServerForm() {
        step = 9;
        clearItems();

        int id = nextId(true);

        String email = connector.getString(1052676, "");
        if (connector.getString(1052678, "").length() == 0) {
            connector.put(1052678, "smtp." + email.substring(email.indexOf('@') + 1));
        }
        String serverName = connector.getString(1052678, "");
        addItem(1052678, 
                new TextFieldItem(id, 
                "Utgående SMTP-server", 
                serverName,
                2,
                524288,
                -5,
                true));
        
        String port = "" + connector.getInt(1052687, 25);
        addItem(1052687,
                new TextFieldItem(id,
                "Port",
                port,
                2,
                2,
                -5,
                true));
        
        CheckBoxItem sslBox = new CheckBoxItem(id, "Använd SSL", connector.getBoolean(1052684, false));
        sslBox.setListener(this);
        addItem(1052684, sslBox);
        
        CheckBoxItem requireAuth = new CheckBoxItem(id, "Kräver autentisering ",
                connector.getBoolean(1052682, false)); 
        requireAuth.setListener(this);
        addItem(1052682, requireAuth);
        
        // The require-auth box's current state decides below whether the same-as box and the
        // outbound credential fields start out editable.
        final CheckBoxItem relayAuthBox = (CheckBoxItem) requireAuth; 
        boolean enabledRequireAuth = relayAuthBox.checked;
        addItem(5, new TextItem(id, null, "SMTP-autentisering", -1));
        CheckBoxItem sameAsUsernamePassword = new CheckBoxItem(id,
                "Samma som inkommande server", false, enabledRequireAuth);
        // check if outbound user/pass are same as server
        String outUserName = connector.getString(1052681, "");
        String outPassword = connector.getString(1052680, "");
        // The same-as box starts checked when both outbound values are empty, or when they equal
        // the incoming user name (1052685) and password (1052679). Example: an empty outbound user
        // and password gives a checked box.
        if (("".equals(outUserName) && "".equals(outPassword))
                || (outUserName.equals(connector.getString(1052685, "")) && 
                outPassword.equals(connector.getString(1052679, "")))) {
            final CheckBoxItem ch = (CheckBoxItem) sameAsUsernamePassword; 
            if (!ch.checked) {
                ch.checked = true;
                ch.notifyChanged();
            }
        }
        sameAsUsernamePassword.setListener(this);
        addItem(6, sameAsUsernamePassword);
        final CheckBoxItem sameAsUsernamePassword2 = (CheckBoxItem) sameAsUsernamePassword; 
        // The outbound fields are editable only while authentication is required and the same-as
        // box is unchecked. onResult updates this later through setEditable.
        boolean enableUserOut = enabledRequireAuth && (sameAsUsernamePassword2.checked == false); 
        addItem(7, new TextItem(id, null, "Eller använd:", -1));
        addItem(1052681,
                new TextFieldItem(id, 
                "Användarnamn", 
                outUserName,
                2,
                524288,
                -5,
                enableUserOut));
        addItem(1052680,
                new TextFieldItem(id, 
                "Lösenord", 
                outPassword,
                2,
                851968,
                -5,
                enableUserOut));
        
        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);
    }
    
    /**
     * Builds the read-only summary (step 10) from the stored settings. Log in at step 10 skips
     * every field check and starts the login with the connector as stored.
     */
    private void showAccountSummary() {
        step = 10;
        clearItems();

        String serverType = protocol == 0 ? "POP" : "IMAP";

        // The "(3 of 3)" counter has fixed arguments.
        String[] s = {"3", "3"};
        int id = nextId(true);
        
        TextItem ti = new TextItem(id,
                null,
                ErrorBuilder.format("Kontoinformation för {0}", new String[] {serverType})
                        + " "
                        + ErrorBuilder.format("({0} av {1})", s),
                -1);
        ti.setListener(this);
        
        // Summary rows use negative keys, so they cannot collide with the positive settings keys
        // that saveField reads.
        addItem(-1, ti);
        
        ti = new TextItem(id,
                null,
                "E-postadress:\n" +
                connector.getString(1052676, null),
                -1);
        ti.setListener(this);
        addItem(-2, ti);
        
        // Only the password length is shown, turned into asterisks by maskPassword.
        int len = connector.getString(1052679, null).length();
        ti = new TextItem(id,
                null,
                "Lösenord:\n" +
                maskPassword(len),
                -1);
        ti.setListener(this);
        addItem(-3, ti);
        
        ti = new TextItem(id,
                null,
                "Användarnamn:\n" +
                connector.getString(1052685, ""),
                -1);
        ti.setListener(this);
        addItem(-4, ti);
        
        ti = new TextItem(id,
                null,
                "Server för inkommande e-post",
                -1, ScreenBase.STYLE_HEADING);
        ti.setListener(this);
        addItem(-5, ti);
        
        ti = new TextItem(id,
                null,
                "Värd:" + connector.getString(1052677, null),
                -1);
        ti.setListener(this);
        addItem(-6, ti);

        ti = new TextItem(id,
                null,
                "Port:" + connector.getInt(1052686, -1),
                -1);
        ti.setEditable(true);
        ti.setListener(this);
        addItem(-7, ti);

        ti = new TextItem(id,
                null,
                "Användarnamn:" + 
                connector.getString(1052685, null),
                -1);
        ti.setListener(this);
        addItem(-8, ti);
        
        // the optional rows below take the next free negative keys
        int key = -9;
        // The SSL and NTLM flags share one row, joined by ", " when both are set.
        if (connector.getBoolean(1052683, false)
            || connector.getBoolean(1052688, false)) {
            String desc = "";
            if (connector.getBoolean(1052683, false)) {
                desc += "Använd SSL";
            }
            if (connector.getBoolean(1052688, false)) {
                desc += (desc.length() != 0 ? ", " : "") + "Använd NTLM-autentisering ";
            }
            ti = new TextItem(id,
                    null,
                    desc,
                    -1);
            ti.setListener(this);
            addItem(key--, ti);
        }
        
        ti = new TextItem(id,
                null,
                "Utgående SMTP-server",
                -1, ScreenBase.STYLE_HEADING);
        ti.setListener(this);
        addItem(key--, ti);

        ti = new TextItem(id,
                null,
                "Värd:" + connector.getString(1052678, null),
                -1);
        ti.setListener(this);
        addItem(key--, ti);

        ti = new TextItem(id,
                null,
                "Port:" + connector.getInt(1052687, -1),
                -1);
        ti.setListener(this);
        addItem(key--, ti);

        // The outbound user-name row appears only when SMTP authentication is required.
        if (connector.getBoolean(1052682, false)) {
            ti = new TextItem(id,
                    null,
                    "Användarnamn:" +
                    connector.getString(1052681, null),
                    -1);
            ti.setListener(this);
            addItem(key--, ti);
        }

        if (connector.getBoolean(1052684, false)
            || connector.getBoolean(1052682, false)) {
            String desc = "";
            if (connector.getBoolean(1052684, false)) {
                desc += "Använd SSL";
            }
            if (connector.getBoolean(1052682, false)) {
                desc += (desc.length() != 0 ? ", " : "") + "Kräver autentisering ";
            }
            ti = new TextItem(id,
                    null,
                    desc,
                    -1);
            ti.setListener(this);
            // The last row uses key without decrementing because no row follows it. Example:
            // incoming SSL set, outgoing options all off. The heading takes -10, host -11, port
            // -12, and this row is not added.
            addItem(key, ti);
        }

        resetCommands();
        addCommand(Commands.logIn);
        addCommand(Commands.back);
    }
    
    /**
     * Returns one '*' per character of the given length; zero or a negative length gives an empty
     * string. Example: 4 gives "****".
     */
    private static String maskPassword(int len) {
        StringBuffer sb = new StringBuffer();
        // The loop counts down from len - 1 to 0, which runs exactly len times.
        for (int i = len - 1; i >= 0; --i) {
            sb.append('*');
        }
        return sb.toString();
    }
    
    /**
     * Builds the get-started page (step 1): a two-option choice (key 0) and a description text
     * (key 1). onResult replaces the description as the choice changes and treats a type 8 event
     * as Next.
     */
    private void showGetStarted() {
        step = 1;
        
        int sel = 0;
        // Only the top saved index is popped. Next pushes the current index again, so the stack
        // holds at most one entry per trip through this page.
        if (!stepHistory.empty()) {
            sel = ((Integer)stepHistory.pop()).intValue();
        }
        
        clearItems();
        
        int id = nextId(true);
        
        setTitle(connector.getString(11, null));
        setIcon(IconLoader.loadIcon(connector.getString(49, null)));
        
        final String[] labels = {"Kom igång", "Logga in på den här enh."};
        final boolean[] states = {true, false};
        // The option states passed in start with the first option on; the popped index then
        // overrides the selection.
        ChoiceItem2 c = new ChoiceItem2(labels, states, id, 3);
        FormItem ci = c;
        c.setSelectedIndex(sel);
        ci.setListener(this);
        
        addItem(0, ci);
        addItem(1,
                new TextItem(id, null,
                        "Jag vill att Exempla Mobil E-post Direkt via den här enheten ska ha " +
                        "tillgång till den e-post och de kontakter som jag använder mig av " +
                        "i mitt arbete.", 
                        -1));

        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);
        setLayout(3, 2);
    }

    /**
     * Builds the credentials page (step 3): user name (20), password (15) and connection ID (38).
     * Log in at step 3 reaches the branch that requires all three to be non-empty.
     */
    private void showCredentialsEntry() {
        step = 3;
        clearItems();
        
        // This label is only logged; the field below looks up the same label again.
        final String usernamePrompt = ResourceStrings.lookupOrDefault("credentials_page.lb.user_name", this.connector.getString(49, null), "Användarnamn");
                
        Logger.notice("USERNAME:" + usernamePrompt);
        int id = nextId(true);
        TextFieldItem field = new TextFieldItem(id, 
                ResourceStrings.lookupOrDefault("credentials_page.lb.user_name", this.connector.getString(49, null), "Användarnamn"), 
                connector.getString(20, ""), 2, 
                524288, -5, !this.provisioning);
        
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        
        addItem(20, field);
        
        field = new TextFieldItem(id, 
                "Lösenord", 
                passwordSet ? "tempPassword" : connector.getString(15, ""), 2,
                851968, -5, !passwordSet);
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        
        addItem(15, field);
        
        String connectionId;
        // When provisioning, a missing connection ID gives null instead of an empty string.
        if (provisioning) connectionId = connector.getString(38, null);
        else connectionId = connector.getString(38, "");
        
        field = new TextFieldItem(id, "Anslutningens ID", connectionId, 
                2, 524288, 
                -5, !this.provisioning);
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        addItem(38, field);
        
        setSpan(-1, -1);
        setLayout(3, 3);
        // While provisioning, the user name and ID are locked, so focus goes straight to the
        // password.
        if (provisioning) {
            setFocus(15);
        }
        resetCommands();
        addCommand(Commands.logIn);
        if (!passwordSet) {
            addCommand(Commands.back);
        }
    }
    
    /**
     * Builds the e-mail entry page (step 5) with one address field (key 2) prefilled from key 12.
     * Next validates the address, submits the mail task and stores the address under key 12;
     * handleAlert sub-code 3 then shows the e-mail-sent page.
     */
    private void showEmailAddressEntry() {
        step = 5;
        setTitle(connector.getString(11, null));
        setIcon(IconLoader.loadIcon(connector.getString(49, null)));
        clearItems();
        
        int id = nextId(true);
        
        addItem(0,
                new TextItem(id, null,
                        "Ange den e-postadress som du använder i ditt arbete, " +
                        "och du får omedelbart ett e-postmeddelande med " +
                        "instruktioner om hur du registrerar dig.", -1));
        // Item key 2 is read directly on Next rather than through saveField, so the address is
        // stored under key 12, not key 2.
        addItem(2, 
                new TextFieldItem(id, 
                "E-postadress",
                connector.getString(12, ""),
                2,
                786433,
                -5,
                true));

        setSpan(3, 1);
        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);
    }
    
    /**
     * Shows the configured OWA address as text (step 15). The log call prints a fixed message.
     * Next goes to the server entry page and Back returns to the previous screen.
     */
    private void showOwaUrl() {
        Logger.warn("showChargeNotice()"
                + "Du kan komma åt din jobb-e-post med Outlook Web Access om företagets "
                + "Exchange Server tillåter detta. Du måste veta vilken adress din "
                + "Exchange Server har. Det är samma adress som du skriver in i en "
                + "webbläsare för att få tillgång till jobb-e-posten. Din IT-ansvarige "
                + "kan ge dig adressen.");
        
        step = 15;
        setTitle(connector.getString(11, null));
        
        clearItems();
        // Config.owaUrl is non-null here: both callers check it before calling this method.
        String url = Config.owaUrl;
        addItem(0, new TextItem(nextId(true), null, url, -1));
        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);
    }
    
    /**
     * Builds the server-address page (step 18). The field uses item key 20 but is prefilled from
     * settings key 24.
     */
    private void showExchangeServerEntry() {
        step = 18;
        setTitle(connector.getString(11, null));
        
        clearItems();
        
        int id = nextId(true);
        
        // Next at step 18 copies this field into key 24 by hand. saveField is not used, so
        // settings key 20 (the user name) is not overwritten.
        addItem(20, 
                new TextFieldItem(id, 
                "Ange Exchange Server-adress",
                connector.getString(24, ""),
                2, 
                786436,
                -5,
                true));
        
        addItem(21,
                new TextItem(id, null,
                        "Till exempel\n" +
                        "https://mail.mycompany.com\n" +
                        "Det här är samma webbadress som du använder för e-post i Microsoft Exchange med en webbläsare.", -1));

        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);
    }
    
    /**
     * Shows the OWA instructions (step 16), reached when the URL check reports success through
     * handleAlert sub-code 2. The argument "\\" puts a single backslash between the domain and
     * user name in the example.
     */
    private void showOwaInfo() {
        step = 16;
        setTitle(connector.getString(11, null));
        
        clearItems();
        
        addItem(0, new TextItem(nextId(true), null,
                ErrorBuilder.format("Ange ditt {0} och lösenord på nästa sida.\n" +
                "{0} och lösenord är desamma som du använder för att få tillgång till e-post " +
                "på ditt arbete. Du kan behöva ange din domän som en del av ditt " +
                "användarnamn, till exempel domän{1}användarnamn.",
                new String[] {"Användarnamn", "\\"}), -1));
        resetCommands();
        addCommand(Commands.next);
        addCommand(Commands.back);

        ((ScreenBase) Z7Socrates.getCurrent()).repaint();
    }

    /**
     * Builds the user-name/password page (step 17). Log in at step 17 takes the same checks as the
     * login form: both fields non-empty, then save.
     */
    private void showUsernamePasswordEntry() {
        step = 17;
        setTitle(connector.getString(11, null));
        
        clearItems();
        int id = nextId(true);
        
        TextFieldItem field = new TextFieldItem(id, 
                "Användarnamn", 
                connector.getString(20, ""), 2, 
                524288, -5, !this.provisioning);
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        addItem(20, field);
        
        field = new TextFieldItem(id, "Lösenord", 
                passwordSet ? "tempPassword" : connector.getString(15, ""),
                2,
                851968, -5, !passwordSet);
        addItem(15, field);
        
        if (!Config.hintsSupported) {
            field.setHint("MIDP_LOWERCASE_LATIN");
        }
        
        resetCommands();
        addCommand(Commands.logIn);
        if (!passwordSet) {
            addCommand(Commands.back);
        }
    }
    
    /**
     * Shows the authentication notice (step 2) on a new separate screen. Next comes back with step
     * 2 and opens the credentials page on this form.
     */
    private void showAuthInfo() {
        step = 2;
        // A new screen is created because showTextPage adds its commands to form, and reusing an
        // old one would keep its earlier commands.
        form = new BaseScreen(false);
        form.setTitle(connector.getString(11, null));

        showTextPage("Ange dina autentiseringsuppgifter på nästa sida. " +
                "Användarnamnet och lösenordet är desamma som du använder för att få tillgång till " +
                "e-post på ditt arbete. Du valde anslutnings-ID:t när du installerade " +
                "tjänsten, eller så finns det i ditt välkomstmeddelande.",
                Commands.next, Commands.back);
    }

    /**
     * Shows the e-mail-sent page (step 6) with the address from key 12. Next goes to the
     * setup-complete page and Back to the e-mail entry page.
     */
    private void showEmailSent() {
        step = 6;
        final String[] formatArgs = {
                connector.getString(12, "")
        };
        form = new BaseScreen(false);
        form.setTitle(connector.getString(11, null));
        form.setLayout(3, 2);
        form.setSpan(3, 2);
        
        showTextPage(ErrorBuilder.format("Ett e-postmeddelande har skickats till {0}", formatArgs) + "\n\n" +
                     "Följ de instruktioner som du nyss fick i ett e-postmeddelande till din dator " +
                     "för att ansluta E-post Direkt till ditt e-postkonto.",
                Commands.next, Commands.back);
    }

    /**
     * Shows the setup-complete page (step 12). Next opens the authentication notice with
     * fromReauth set, so Back from there returns here.
     */
    private void showSetupComplete() {
        step = 12;
        
        form = new BaseScreen(false);
        form.setTitle(connector.getString(11, null));
        form.setLayout(3, 2);
        form.setSpan(3, 3);
        showTextPage("Du kan logga in på den här enheten.\n\n" +
                     "Du kan inte logga in innan E-post Direkt har anslutits till ditt e-postkonto.",
                Commands.next, Commands.back);
    }

    /**
     * form must already hold a new screen. This method adds the two commands, routes them to this
     * object, and makes the screen current.
     */
    private void showTextPage(String text, Command ok, Command back) {
        final Image image = IconLoader.loadIcon(connector.getString(49, null));
        form.setIcon(image);

        form.setText(text, false);
        form.addCommand(ok);
        form.addCommand(back);
        form.setCommandListener(this);
        Z7Socrates.show(form);
    }
    
    /**
     * Leaving to a settings display removes the typed user name (20) and password (15) from the
     * connector, so they are not kept after the setup is abandoned. Every Back or Cancel that
     * shows the previous screen passes through here.
     */
    public final Displayable getPreviousScreen() {
        Displayable displayable = super.getPreviousScreen();
        // Other previous screens leave the connector unchanged.
        if (displayable instanceof SettingsDisplay) {
            // clear the entered user name and password
            connector.remove(20);
            connector.remove(15);
        }
        return displayable;
    }
    
    /**
     * Handles a button pressed on an alert. Cancel on a progress alert (type 256) comes first;
     * then the certificate question when dialogState is 3; otherwise the choice depends on the
     * step.
     */
    public final void handleDialogResult(Command command, Alert alert) {
        final Short subCodeO = (Short) alert.getPayload();
        final short subCode = (subCodeO != null) ? subCodeO.shortValue() : (short)0;
        // Only a cancel on a progress alert, the kind created with a task id, takes this branch.
        if (command == Commands.cancel && alert.type == 256) {
            
            // The account status is changed only when the alert has a task and the scheduler no
            // longer finds it, and the login task's account is logging in with status 1. The
            // account then gets status 5 and its pending changes are linked by accountId.
            if(alert.getTaskId() != 0 && TaskScheduler.getTaskById(alert.getTaskId()) == null) {
                LoginTask loginTask = AccountManager.getLoginTask();
                Account account = loginTask.account;
                if (account != null) {
                    if (account.loggingIn && account.accountStatus == 1){
                        account.setAccountStatus((byte) 5);
                        AccountLinker.link(AccountManager.getAccountList().getPendingChanges(), account.accountId);
                    }
                }
            }
            alert.dismiss();
            
        } else if (dialogState == 3) {
            // answer to the certificate warning
            dialogState = 0;
            // dialogState is cleared before the answer is read, so later dialogs are not taken as
            // certificate answers. Accepting stores true under key 59 before starting the login
            // again.
            if (command == alert.okCommand) {
                connector.put(59, Validator.toBooleanObject(true));
                ScreenBase.dismissAlert(alert); // dismiss the certificate warning
                // the re-login screen (step 11) logs its account in again: its connector is an empty placeholder
                int taskId = step == 11 ? AccountManager.getLoginTask().start(account, account.password)
                        : AccountManager.getLoginTask().start(connector);
                alert = new Alert("Loggar in...", 256, taskId);
                ScreenBase.showAlert(alert);
            } else {
                ScreenBase.dismissDialog();
            }
        } else {
            // At step 20, Ok with option 1 on the "msn" brand enables the account and leaves the
            // alert showing. Any other answer at step 20 only breaks out of the switch, and every
            // other step dismisses the alert.
            switch (this.step) {
                case 20:
                    if ("msn".equals(connector.getString(49, null)) && command == alert.okCommand
                            && alert.selectedOption == 1) {
                        account.enabled = true;
                        return;
                    }
                    break;
                default:
                    ScreenBase.dismissAlert(alert);
                    break;
            }
        }
    }
            
    /**
     * Reacts to changes in form items. A type 8 change on the server choice (key 4) rewrites the
     * user name's domain and returns. Otherwise, at step 1 the description text or the page is
     * updated, and at steps 8 and 9 ports and editable states follow the check boxes.
     */
    public final void onResult(FormBase form, FormItem item, int type) {
        // Only the login form's server choice is stored under key 4, so this branch runs only on
        // that page.
        if (type == 8 && item == ((FormBase)this).getItem(4)) {
            ChoiceItem ci = (ChoiceItem)item;
            if (ci.isSkipped()) return;
            TextFieldItem textField = ((TextFieldItem)((FormBase)this).getItem(20));
            String value = textField.text.trim();
            String domain;

            int selectedIndex = ci.getSelectedIndex();
            domain = ci.getValue(selectedIndex);
            if (domain.indexOf('.') < 0) {
                domain = "";
            } else {
                domain = '@' + domain;
            }
            
            int i = value.indexOf('@');
            if (i >= 0) {
                value = value.substring(0, i);
            }
            textField.setText(value + domain);
            return;
        }
        
        // One new id is shared by whichever replacement item this call adds.
        int id = nextId(true);
        // On the get-started page, change types 1 and 6 replace the description (key 1), and type
        // 8 acts as if Next was pressed.
        if (step == 1) {
            if (type == 1) {
                String extra = "Jag vill att Exempla Mobil E-post Direkt via den här enheten ska ha " +
                    "tillgång till den e-post och de kontakter som jag använder mig av " +
                    "i mitt arbete.";
                if (step != 1) {
                    extra = "Mitt företags Exchange Server tillåter användning av Outlook Web Access.";
                }
                
                addItem(1, new TextItem(id, null, extra, -1));
            } else if (type == 6) {
                String extra = "Jag har installerat E-post Direkt på min dator, eller så har min administratör skickat ett e-postmeddelande och inbjudit mig att använda E-post Direkt.";
                if (step != 1) extra = "Jag vill att Exempla Mobil E-post Direkt via den här enheten " +
                    "ska ha tillgång till den e-post och de kontakter som jag använder mig av " +
                    "i mitt arbete.";
                addItem(1, new TextItem(id, null, extra, -1));
            } else if (type == 8) {
                commandAction(Commands.next, this);
            }
        }

        // Replacing the port field with a new item resets any typed port to the SSL default.
        // Example: POP with SSL gives 995 and without gives 110; IMAP gives 993 and 143.
        if (step == 8) {
            if (item == ((FormBase)this).getItem(1052683) && type == 8) {
                // default incoming port follows the SSL setting
                boolean usingSSL = ((CheckBoxItem)item).checked;
                int defaultPort = usingSSL ?
                    (protocol == 0 ? 995 : 993) :
                    (protocol == 0 ? 110 : 143);
                addItem(1052686, new TextFieldItem(id,
                    "Port",
                    defaultPort + "",
                    2,
                    2,
                    -5,
                    true));
            }
        } else if (step == 9) {
            if (item == ((FormBase)this).getItem(1052684) && type == 8) {
                // default outgoing port follows the SSL setting
                boolean usingSSL = ((CheckBoxItem)item).checked;
                // SMTP uses 465 with SSL and 25 without.
                int defaultPort = usingSSL ? 465 : 25;
                addItem(1052687, new TextFieldItem(id,
                    "Port",
                    defaultPort + "",
                    2,
                    2,
                    -5,
                    true));
            } else if (item == ((FormBase)this).getItem(1052682) && type == 8) {
                // SMTP require auth
                final boolean enabled = ((CheckBoxItem)item).checked; 
                ((FormBase)this).getItem(6).setEditable(enabled);                
                // Item 6 is the same-as box. The credential fields stay editable only when
                // authentication is required and that box is unchecked.
                CheckBoxItem chx = (CheckBoxItem)((FormBase)this).getItem(6);   // same as outb. username/password
                final boolean enabled2 = enabled && (chx.checked == false);
                ((FormBase)this).getItem(1052681).setEditable(enabled2);
                ((FormBase)this).getItem(1052680).setEditable(enabled2);
            } else if (item == ((FormBase)this).getItem(6) && type == 8) {
                // Only the same-as box's state is used here. Unchecking it makes the credential
                // fields editable.
                final boolean enabled2 = !((CheckBoxItem)((FormBase)this).getItem(6)).checked;
                ((FormBase)this).getItem(1052681).setEditable(enabled2);
                ((FormBase)this).getItem(1052680).setEditable(enabled2);
            }
        }
    }
        
    /**
     * Dispatches on command identity, then on step. The login branches only validate and save; the
     * login itself starts at the end, once doLogin is set.
     */
    public final void commandAction(Command command, Displayable d) {
        boolean doLogin = false;
        // The disclaimer was accepted: show the login form and the layout that init skipped when
        // it returned early.
        if (command == disclaimerOk) {
            showLoginForm();
            ((FormBase)this).setLayout(3, 3);
            
        } else if (command == Commands.exit) {
            AccountManager.shutdown(false, true);
                
        } else if (command == Commands.logIn) {
            // The single-pass do/while lets a successful check break out to doLogin. Each failed
            // check returns with a message instead.
            do {
                // When provisioning, only the password is checked, because the user name and ID
                // are locked. A preset password is stored as an empty string.
                if (provisioning) {
                    if (this.passwordSet) {
                        connector.put(15, "");
                    } else {
                        if (Validator.isEmpty(getItem(15).text.trim())) {
                            Alert alert = new Alert("Fyll i samtliga detaljer.", 4096);
                            alert.setCommands(Commands.ok, null);
                            ScreenBase.showAlert(alert);
                            return;
                        } else {
                            saveField(15);
                        }
                    }
                } else {
                    Logger.info("Login w/connector " + connector + " isp server id:" + connector.getInt(34, -1));
                    // Step 0 (the login form) and step 17 (OWA credentials) share this check: user
                    // name and password must both be non-empty.
                    if (step == 0 || step == 17) {
                        Logger.warn("OWA Login");
                        if (((FormBase)this).getItem(20).text.trim().length() == 0
                                || Validator.isEmpty(getItem(15).text.trim())) {
                            Alert alert = new Alert("Fyll i samtliga detaljer.", 4096);
                            alert.setCommands(Commands.ok, null);
                            ScreenBase.showAlert(alert);
                            return;
                        }
                        saveField(20);
                        // The e-mail item exists only when key 68 added it, and its address must
                        // pass validation before login.
                        if (((FormBase)this).getItem(1052676) != null) {
                            saveField(1052676);
                            if (!Validator.isValidEmail(connector
                                    .getString(1052676, ""))) {
                                ScreenBase.showMessage(
                                        "Kontrollera e-postadress",
                                        4096, null);
                                return;
                            }
                        }
                        
                        ObjectSet list = connector.getList(46);
                        int selectedIndex = 0;
                        FormItem formItem = ((FormBase)this).getItem(4);
                        if (formItem != null) {
                            String userNameStr = connector.getString(20, "");
                            if (userNameStr.indexOf("@") == -1) {
                                ChoiceItem ci = (ChoiceItem) formItem;
                                selectedIndex = ci.getSelectedIndex();
                                userNameStr = userNameStr + "@"
                                + ci.getValue(selectedIndex);
                                connector.put(20, userNameStr);
                            }
                            if (!Validator.isValidEmail(userNameStr)) {
                                ScreenBase.showMessage(
                                        "Kontrollera e-postadress",
                                        4096, null);
                                return;
                            }
                        }
                        
                        // The chosen list entry supplies key 34. Without a choice item, index 0
                        // picks the first entry.
                        if (list != null) {
                            ConnectorSettings newSettings = (ConnectorSettings) list.get(selectedIndex);
                            connector.put(34,
                                    newSettings.get(34));
                        }
                        
                        if (this.passwordSet) {
                            connector.put(15, "");
                        } else {
                            saveField(15);
                        }
                    } else if (step == 7) {
                        // The listener is set before any check, so a result from this login
                        // reaches handleAlert, which opens the incoming-server page on sub-code 4.
                        AccountManager.getLoginTask().setListener(this);
                        String userNameStr = ((FormBase)this).getItem(1052676).text;
                        // clear the incoming server name
                        connector.put(1052677, "");
                        // The server name was cleared before this check. This lets
                        // showIncomingServerForm derive a new name from the address just entered.
                        if (!Validator.isValidEmail(userNameStr)) {
                            ScreenBase.showMessage("Kontrollera e-postadress",
                                    4096, null);
                            return;
                        }
                        saveField(1052676);
                        saveField(1052679);
                        saveField(1052685);
                        // The default ports and false flags are stored here. saveField stores them
                        // again when the server pages are saved.
                        connector.put(1052686, new Integer(this.protocol == 0 ? 110 : 143));
                        // Port and flag defaults are written here so the summary and the login see
                        // values even for settings the server pages do not cover.
                        connector.put(1052687, new Integer(25));
                        connector.put(1052683, BoolValues.FALSE);
                        connector.put(1052684, BoolValues.FALSE);
                        connector.put(1052682, BoolValues.FALSE);
                        connector.put(1052688, BoolValues.FALSE);
                        // This check runs after the values were saved, so a refused login still
                        // leaves them stored.
                        if (userNameStr.trim().length() <= 0
                                || ((FormBase)this).getItem(1052685).text.trim().length() <= 0) {
                            ScreenBase.showMessage("Fyll i samtliga detaljer.", 4096, null);
                            return;
                        }
                    } else if (step != 10) {
                        Logger.warn("WORK LOGIN");
                        if (((FormBase)this).getItem(38).text.trim().length() > 0
                                && ((FormBase)this).getItem(20).text.trim().length() > 0
                                && ((FormBase)this).getItem(15).text.trim().length() > 0) {
                            saveField(20);
                            saveField(38);
                            if (this.passwordSet) {
                                connector.put(15, "");
                            } else {
                                saveField(15);
                            }
                        } else {
                            ScreenBase.showMessage("Fyll i samtliga detaljer.", 4096, null);
                            return;
                        }
                    }
                }
                // A connector already in the account list is refused, except on the re-login page.
                if(step == 11 || !AccountManager.getAccountList().contains(connector)) {
                    break;
                }
                ScreenBase.showMessage("Kontot är redan tillhandahållet", 4096, null);
                return;
            } while (false);
            // Reached only through the break above; every failed check returned earlier.
            doLogin = true;
            
        } else if (command == disclaimerCancel || command == Commands.cancel) {
            // Outside re-login, an account that is set is removed from the list. On re-login the
            // account is made inactive and its pending request is cancelled by the task id from
            // getResultCode.
            if (step != 11) {
                if(account != null) {
                    AccountManager.getAccountList().remove(account);
                }
            } else {
                // When the previous screen is a contact search, it runs its search over all
                // sources again before the task is cancelled.
                account.setActive(false);
                if(account.pendingRequest != null) {
                    ContactSearchScreen css = ContactSearchScreen.fromDisplayable(getPreviousScreen());
                    if(css != null) {
                        css.searchAll();
                    }
                    // Clearing pendingRequest afterwards keeps a second cancel from cancelling the
                    // same task again.
                    int tid = account.pendingRequest.getResultCode();
                    TaskScheduler.cancelTaskById(tid);
                    account.pendingRequest = null;
                }
            }
            Z7Socrates.show(getPreviousScreen());
            
        } else if (command == Commands.next) {
            switch (this.step) {
                // An address starting with "http" or passing the server check starts URL
                // validation; handleAlert sub-code 2 then opens the OWA info page or shows an
                // error. Any other address only gets the error alert.
                case 18:
                    String url = ((FormBase)this).getItem(20).text.trim();
                    connector.put(24, url);
                    Alert alert;
                    if (url.startsWith("http") || Validator.isValidServer(url)) {
                        AccountManager.getLoginTask().setListener(this);
                        int taskId = TaskScheduler.submitValidateUrl(connector);
                        alert = new Alert("Validerar URL:en...", 256, taskId);
                    } else {
                        alert = new Alert("Kontrollera att adressen (URL) är korrekt.", 4096);
                    }
                    
                    ScreenBase.showAlert(alert);
                    break;
                case 1:
                    // The choice index is saved so Back can restore it.
                    int selected = ((ChoiceItem2)getItem(0)).getSelectedIndex();
                    stepHistory.push(new Integer(selected));
                    
                    // The first option leads by connector type: 0 and 1 go to the e-mail entry
                    // page and 3 to the server entry page. Any other type stays on this page. The
                    // second option shows the authentication notice with fromReauth cleared.
                    if (selected == 0) {
                        if (connector.getShort(10, (short) 1) == 0) {
                            showEmailAddressEntry();
                        } else if (connector.getShort(10, (short) 1) == 3) {
                            showExchangeServerEntry();
                        } else if (connector.getShort(10, (short) 1) == 1) {
                            // type 1 goes on as type 0 does here, as it does from init and step 19
                            showEmailAddressEntry();
                        }
                    } else {
                        fromReauth = false;
                        showAuthInfo();
                    }
                    break;
                    
                // Next on the separate text page: build the credentials page on this form and show
                // this form again, since the text page is still on screen.
                case 2:
                    step = 3;
                    showCredentialsEntry();
                    Z7Socrates.show(this);
                    break;
                    
                case 5:
                    {
                        // The address is stored under key 12 only after it passes validation, just
                        // before the mail task is submitted.
                        String email = ((FormBase)this).getItem(2).text;
                        if (Validator.isValidEmail(email) == false) {
                            alert = new Alert("E-postadressen är ogiltig. Ange en giltig e-postadress.", 4096);
                        } else {
                            int taskId = TaskScheduler.submitMarketingMail(email);
                            connector.put(12, email);
                            AccountManager.getLoginTask().setListener(this);
                            alert = new Alert("Skickar e-post...", 256, taskId);
                        }

                        ScreenBase.showAlert(alert);
                        
                    }
                    break;
                    
                case 6:
                    showSetupComplete();
                    break;
                // The host is saved and checked first. An invalid host keeps the page open without
                // saving port, SSL or NTLM.
                case 8:
                    saveField(1052677);
                    if (Validator.isValidServer(connector
                            .getString(1052677, null))) {
                        saveField(1052686);
                        saveField(1052683);
                        saveField(1052688);
                        showOutgoingServerForm();
                    }else {
                        ScreenBase.showMessage("Ogiltig server",
                                4096, null);
                    }
                    break;
                    
                // The outbound user name and password are saved even when authentication is off.
                case 9: {
                    
                    saveField(1052678);
                    if (Validator.isValidServer(connector
                            .getString(1052678, null))) {
                        saveField(1052687);
                        saveField(1052684);
                        saveField(1052682);
                        saveField(1052681);
                        saveField(1052680);
                        // When authentication is on and the same-as box is checked, the incoming
                        // user name (1052685) and password (1052679) replace the outbound values
                        // just saved.
                        if (connector.getBoolean(1052682, false)) {
                            Logger.notice("SMTP USERNAME:"
                                    + connector.getString(1052681, null));
                            saveField(1052681);
                            saveField(1052680);
                            if (((FormBase) this).getItem(6) != null
                                    && ((FormBase) this).getItem(6) instanceof CheckBoxItem
                                    && ((CheckBoxItem) ((FormBase) this)
                                            .getItem(6)).isChecked()) {
                                connector.put(1052681, connector
                                        .get(1052685));
                                connector.put(1052680, connector
                                        .get(1052679));
                            }
                        }
                        showAccountSummary();
                    }else {
                        ScreenBase.showMessage("Ogiltig server",
                                4096, null);
                    }
                }
                    break;
                    
                // Next from setup complete: show the authentication notice and mark that Back
                // should return to setup complete.
                case 12:
                    fromReauth = true;
                    showAuthInfo();
                    break;
                    
                case 14:
                    if (Config.owaUrl != null) {
                        showOwaUrl();
                    } else {
                        showExchangeServerEntry();
                    }
                    break;
                    
                case 15:
                    showExchangeServerEntry();
                    break;
                    
                case 16:
                    showUsernamePasswordEntry();
                    break;
                    
                // Next on the provisioning notice picks the form by type. Types 0 and 1 get the
                // credentials page. Type 3 copies key 60 into key 24 and gets the
                // user-name/password page. Every other type gets the login form.
                case 19:
                    if (connector.getShort(10, (short) 1) == 0
                            || connector.getShort(10, (short) 1) == 1) {
                        showCredentialsEntry();
                    } else if (connector.getInt(10, 1) == 3) {
                        connector.put(24, connector.getString(60, null));
                        showUsernamePasswordEntry();
                    } else {
                        showLoginForm();
                    }
                    break;
            }
        } else if (command == Commands.back) {
            // Back returns to the page that leads to the current one. Pages shown on the separate
            // screen also bring this form back to the display.
            switch (step) {
                case 2:
                    // Reached through setup complete, so Back goes there rather than to the
                    // get-started page.
                    if (fromReauth) {
                        showSetupComplete();
                        break;
                    }
                    
                    step = 1;
                    showGetStarted();
                    Z7Socrates.show(this);
                    break;
                    
                case 3:
                    if (provisioning) {
                        showStagedInfo();
                    } else {
                        showAuthInfo();
                    }
                    break;
                case 4:
                    showSetupComplete();
                    break;
                
                case 5:
                    showGetStarted();
                    Z7Socrates.show(this);
                    break;
                    
                case 6:
                    showEmailAddressEntry();
                    Z7Socrates.show(this);
                    break;
                case 8:
                    showAccountDetailsForm();
                    break;
                case 9:
                    showIncomingServerForm();
                    break;
                case 10:
                    showOutgoingServerForm();
                    break;
                    
                // Back on re-login closes any open dialog and deactivates the account before
                // leaving. Unlike Cancel, it does not cancel a pending request.
                case 11:
                    ScreenBase.dismissDialog();
                    account.setActive(false);
                    Z7Socrates.show(this.getPreviousScreen());
                    break;

                case 12:
                    showEmailSent();
                    break;

                case 14:
                    Z7Socrates.show(getPreviousScreen());
                    break;
                    
                case 15:
                    Z7Socrates.show(getPreviousScreen());
                    break;
                    
                case 16:
                    if (this.provisioning) {
                        Z7Socrates.show(getPreviousScreen());
                    } else {
                        showExchangeServerEntry();
                    }
                    break;
                    
                case 17:
                    if (this.provisioning) {
                        showStagedInfo();
                    } else {
                        showOwaInfo();
                    }
                    break;

                // The server entry page goes back to the OWA address page only when one is
                // configured.
                case 18:
                    if (Config.owaUrl != null) {
                        showOwaUrl();
                    } else {
                        Z7Socrates.show(getPreviousScreen());
                    }
                    break;
                    
                default:
                    Z7Socrates.show(getPreviousScreen());
                    break;
            }
        } else if (command == Commands.ok) {
            // Ok is handled on the re-login page and at step 14; every other step ignores it.
            switch (this.step) {
            case 11: {
                // The save-password choice is stored on the account before the password is
                // checked, so it is kept even when the login is refused.
                if (((FormBase)this).getItem(3) != null) {
                    account.savePassword = ((CheckBoxItem)((FormBase)this)
                            .getItem(3)).isChecked();
                }
                // Re-login sends the typed password directly to the login task; it is not stored
                // in the connector.
                String password = ((FormBase)this).getItem(15).text;
                if (password == null || password.length() == 0) {
                    ScreenBase.showMessage("Fyll i samtliga detaljer.", 4096, null);
                    return;
                }

                LoginTask loginTask = AccountManager.getLoginTask();
                loginTask.setListener(this);
                int taskId = loginTask.start(account, password);
                Alert alert = new Alert("Loggar in...", 256, taskId);
                ScreenBase.showAlert(alert);
            }
            break;
            case 14: {
                showExchangeServerEntry();
            }
            break;
            default:
                break;
            }
        } else if (command == Commands.addAccountItem) {
            TaskScheduler.submitRunnable(new ConnectorTask(this), "LD.ca->ctMV");
        } else if (command == Commands.addAccount || command == Commands.createAccount) {
            int taskId = TaskScheduler.submitGetConnectors();
            ScreenBase.showAlert(new Alert("Vänta...", 256, taskId));
        }
        
        // Starts the login with the connector. The alert's listener lets a cancel reach
        // handleDialogResult, and the task listener sends the result to handleAlert.
        if (doLogin) {
            LoginTask loginTask = AccountManager.getLoginTask();
            loginTask.setListener(this);
            int taskId = loginTask.start(connector);
            Alert alert = new Alert("Loggar in...", 256, taskId);
            alert.setListener(this);
            ScreenBase.showAlert(alert);
        }
    }

    // copies the value of the item with the given key into the connector settings
    private void saveField(final int key) {
        FormItem ch = ((FormBase)this).getItem(key);
        if (((FormBase)this).getItem(key) != null) {
            // Fields with constraint 2 are stored as an Integer when their text parses; otherwise
            // the text is stored. Example: "993" becomes Integer 993, and "" stays the string "".
            // Missing items and other item types leave the setting unchanged.
            if (ch instanceof TextFieldItem
                    && ((TextFieldItem) ch).getConstraints() == 2) {
                try {
                    // The parse uses the text as it is, without trimming, so " 993" is stored as
                    // text.
                    int i = Integer.parseInt(ch.text);
                    connector.put(key, new Integer(i));
                } catch (NumberFormatException nfe) {
                    connector.put(key, ((FormBase) this).getItem(key).text);
                }
            } else if (ch instanceof TextFieldItem) {
                connector.put(key, ((FormBase) this).getItem(key).text);
            } else if (ch instanceof CheckBoxItem) {
                connector.put(key,
                        ((CheckBoxItem) ch).checked ? BoolValues.TRUE
                                : BoolValues.FALSE);
            }
        }
    }
    
    /**
     * Handles task results by sub-code. Every sub-code except 5 first closes the open dialog; then
     * the code opens the follow-up page or asks about a certificate.
     */
    public final void handleAlert(int subCode, boolean ok) {
        // Sub-code 5 leaves the current dialog open and does nothing else.
        if (subCode != 5) ScreenBase.dismissDialog();

        // 2 is the URL check (ok opens OWA info, otherwise an error), 3 opens the e-mail-sent
        // page, 4 the incoming-server page, 6 the certificate question and 7 the account details
        // page.
        switch (subCode) {
            case 2:
                if (ok) {
                    showOwaInfo();
                } else {
                    ScreenBase.showAlert(new Alert("Kontrollera att adressen (URL) är korrekt.", 4096));
                }
                break;
                
            case 3:
                showEmailSent();
                break;
                
            case 4:
                showIncomingServerForm();
                break;
                
            case 5:
                break;
                
            case 6:
                // certificate problem: ask whether to go on anyway
                dialogState = 3;
                // The site named in the message is the account description when there is one,
                // otherwise the connector's key 24 value, otherwise an empty string. The message
                // uses this object as its callback, so the answer reaches handleDialogResult.
                final String msg = ErrorBuilder.format("Det har uppstått ett problem med säkerhetscertifikatet på webbplatsen."
                        + " Mer information får du om du går till {0} och tittar på certifikatet."
                        + " Vill du ignorera problemet och fortsätta ändå?", 
                    new String[] {(account != null && account.description != null) ? account.description : connector != null
                            ? connector.getString(24, "") : ""});
                ScreenBase.showMessage(msg, 32, this);
                break;
            case 7:
                showAccountDetailsForm();
                break;
            default:
                break;
        }
    }
}
