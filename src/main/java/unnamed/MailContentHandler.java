/*
 * Registers the application as a content handler and turns incoming invocations into mail compose
 * screens. init obtains or registers the handler server and makes this object its listener. Each
 * new request cancels any unfinished earlier one, and once start has run, it is posted to the
 * display thread through a ForegroundTask. Before start, handleLaunch can consume a pending
 * request directly. handleInvocation turns a file: URL into one attachment or reads recipients,
 * copies, subject and body from a mailto: URL. It then opens a compose screen for a single account
 * or an account-choice request for several.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class MailContentHandler
extends DisplayHandler
implements RequestListener {

    private Registry registry = null;
    private ContentHandlerServer server = null;
    /**
     * The request currently being served; each notification replaces it, and isActive inspects it.
     */
    private Invocation invocation = null;
    private static String mimeTypes[];
    private static String fileSuffixes[];
    private static String actionNames[];
    private static String actionTitles[];

    static {
        // The debug build also accepts mailto: and adds two more actions. actionTitles must stay
        // the same length as actionNames, because both feed one ActionNameMap.
        if (Config.debug) {
            String tmp_mimeTypes[] = {
                "image/jpeg", "image/png",
                "video/mpeg", "audio/mpeg",
                "video/mp4", "video/mpeg4",
                "audio/mp4", "audio/mpeg4",
                "text/plain", "mailto:"
            };
            String tmp_fileSuffixes[] = {
                ".jpeg", ".jpg", ".png",
                ".mpg", ".mpeg", ".mp3",
                ".mp4", ".mpg4", ".txt"
            };
            String tmp_actionNames[] = { "send", "new", "execute" };
            String tmp_actionTitles[] = {
                " ", "Skicka detta med e-post", " "
            };
            mimeTypes = tmp_mimeTypes;
            fileSuffixes = tmp_fileSuffixes;
            actionNames = tmp_actionNames;
            actionTitles = tmp_actionTitles;
        } else {
            String tmp_mimeTypes[] = {
                "image/jpeg", "image/png",
                "video/mpeg", "audio/mpeg",
                "video/mp4", "video/mpeg4",
                "audio/mp4", "audio/mpeg4",
                "text/plain"
            };
            String tmp_fileSuffixes[] = {
                ".jpeg", ".jpg", ".png",
                ".mpg", ".mpeg", ".mp3",
                ".mp4", ".mpg4", ".txt"
            };
            String tmp_actionNames[] = { "send" };
            String tmp_actionTitles[] = {
                "Skicka detta med e-post"
            };
            mimeTypes = tmp_mimeTypes;
            fileSuffixes = tmp_fileSuffixes;
            actionNames = tmp_actionNames;
            actionTitles = tmp_actionTitles;
        }
    }

    /**
     * Requests that arrive before start() are only stored until start or handleLaunch picks them
     * up.
     */
    public MailContentHandler() {
        this.started = false;
    }

    public void invocationRequestNotify(ContentHandlerServer contenthandlerserver) {
        int i;
        // An earlier request that is still ACTIVE or on HOLD is finished as CANCELLED, so only the
        // newest one is served. The log line appears only when that finish succeeds.
        if (invocation != null &&
                ((i = invocation.getStatus()) == Invocation.ACTIVE ||
                i == Invocation.HOLD) &&
                        server.finish(invocation, Invocation.CANCELLED)) {
            Logger.notice("Cancelling old invocation");
        }
        // This is a non-blocking fetch, so invocation can be null when nothing is waiting;
        // isActive then returns false.
        invocation = server.getRequest(false);
        Logger.info("New Invocation = " + invocation);
        if (this.started) {
            processInvocation();
        }
    }

    public final boolean isActive() {
        if (invocation == null || invocation.getStatus() != Invocation.ACTIVE) {
            return false;
        }
        return true;
    }

	/**
	 * Synchronized with handleLaunch. The handling itself is queued with callSerially, so it runs
	 * in turn with the display's UI events.
	 */
	private synchronized void processInvocation() {
		if (isActive()) {
            Logger.info("Running processInvocation() ");
            ForegroundTask ft;
            Display.getDisplay(Z7Socrates.midlet).callSerially(ft = new ForegroundTask(MailContentHandler.this));
        }
	}

    /**
     * Acts only before start(); after that, requests go through processInvocation and this returns
     * false.
     */
    public final synchronized boolean handleLaunch(Displayable a) {
	if (!this.started && isActive()) {
            return handleInvocation(a);
        }
		return false;
        
    }

    /**
     * Returns false only when a file: URL cannot be opened, in which case the request is finished
     * as ERROR. Every other path shows a screen and returns true.
     */
    protected final boolean handleInvocation(Displayable a) {
        Settings settings = AccountManager.getSettings();
        int flag = 0;
        if (!(settings.accounts.count() > 0)) {
            Z7Socrates.show(a);
        } else {
            String url = invocation.getURL();

            ObjectSet atts = new ObjectSet();
            ConnectorSettings properties;
            Logger.info("get url:" + url);
            properties = new ConnectorSettings();
            if (url == null) {
                Z7Socrates.show(a);
                return true;
            }
            if (url.startsWith("file:")) {
                String path = url;
                FileConnection fc = null;
                try {
                    fc = (FileConnection) Connector.open(path, Connector.READ);
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    FileAttachment fa = new FileAttachment(name, (int) fc.fileSize(), (int) fc.fileSize(), "");
                    fc.close();
                    // local path of the attached file
                    fa.setProperty(1051705, path);
                    // Only a one-byte placeholder is stored; the file's data is not read here.
                    fa.setContent(new byte[1]);
                    atts.add(fa);
                } catch (IOException ie) {
                    Logger.trace("Failed to Open content: " + path);
                    FileUtils.close(fc);
                    server.finish(invocation, Invocation.ERROR);
                    return false;
                }
            } else if (url.startsWith("mailto:")) {
                // A mailto: URL with no address part sets property 7 to true and raises flag. flag
                // later shows the attach-failure alert over the compose screen.
                if (url.equals("mailto:") || url.equals("mailto:/")
                        || url.equals("mailto://")) {
                    flag++;
                    properties.put(7, Validator.toBooleanObject(true));
                }
                int i;
                // Recipients lie between the 7-character mailto: prefix and the first '?', or run
                // to the end. For example, mailto:a@x,b@y?subject=Hi gives recipients a@x and b@y
                // and the argument string subject=Hi. Recipients are not decoded.
                if ((i = url.indexOf('?')) > 0) {
                    properties.put(1, ErrorBuilder.split(url.substring(7, i), ','));
                } else {
                    properties.put(1, ErrorBuilder.split(url.substring(7, url.length()), ','));
                }
                String args = "";
                // With no '?', i is -1 and args stays empty.
                if (i > -1) {
                    args = url.substring(i + 1);
                }
                String arg[] = ErrorBuilder.split(args, '&');
                for (int a1 = 0; a1 < arg.length; a1++) {
                    String x[] = ErrorBuilder.split(arg[a1], '=');
                    if (x.length != 2) {
                        Logger.debug("Oops! KeyValue pair not pair??? " + x + " " + x.length);
                    } else {
                        // Keys match case-insensitively. cc and bcc values are decoded, then split
                        // on commas into properties 2 and 3; subject and body are decoded into 4
                        // and 5.
                        if (x[0].toLowerCase().equals("cc")) {
                            properties.put(2, ErrorBuilder.split(ErrorBuilder.decode(x[1]), ','));
                        } else if (x[0].toLowerCase().equals("bcc")) {
                            properties.put(3, ErrorBuilder.split(ErrorBuilder.decode(x[1]), ','));
                        } else if (x[0].toLowerCase().equals("subject")) {
                            properties.put(4, ErrorBuilder.decode(x[1]));
                        } else if (x[0].toLowerCase().equals("body")) {
                            properties.put(5, ErrorBuilder.decode(x[1]));
                        } else {
                            // NO other properties...
                            Logger.info("Unsupported argument for mailto URI: " + x[0] + " = " + x[1]);
                        }
                    }
                }
            } else {
                Logger.debug("unknown invocation URL");
                Z7Socrates.show(a);
                return true;
            }
            properties.put(6, atts);

            // The request is reported OK before the compose screen is built.
            server.finish(invocation, Invocation.OK);
            // With exactly one account, the compose screen opens on that account's mail store and
            // returns to a. With several, a SendRequest carries the properties so the user can
            // pick an account first.
            if (settings.accounts.count() == 1) {
                ComposeScreen compose = new ComposeScreen(null, settings.currentAccount().getDataStores().getMailStore());
                if (properties.size() > 0) {
                    compose.applyUpdate(properties);
                }
                compose.previous = a;
                Z7Socrates.show(compose);
                if (flag != 0) {
                    showAttachFailure(compose);
                }
            } else {
                SendRequest request = new SendRequest(settings.accounts.getAccounts());
                if (properties.size() > 0) {
                    request.properties = properties;
                }
                request.returnScreen = a;
                Z7Socrates.show(request);
            }

        }
        return true;
    }

    /**
     * The alert's OK or cancel result goes to ef.
     */
    public static void showAttachFailure(AttachTarget ef) {
        Alert al = new Alert("Det gick inte att bifoga filen. Vill du välja bilden manuellt i filhanteraren?",
                4096);
        al.setCommands(Commands.ok, Commands.cancel);
        al.setListener(ef);
        ScreenBase.showAlert(al);
    }

    public final void init() {

        Logger.info("registry for content handler");

        try {
            // If this class name is not a registered handler, registry stays null and init ends
            // without setting any listener.
            registry = Registry.getRegistry("com.seven.client.Z7Socrates");
        } catch (IllegalArgumentException e) {
            Logger.debug("classname is not a registered content handler",e);
        }

        // Try to get the server that is already running, and register ours
        // if none is.
        if (registry != null) {
            try {
                // getServer throws ContentHandlerException when no handler is registered yet,
                // which leads to the registration below.
                server = Registry.getServer("com.seven.client.Z7Socrates");
            } catch (ContentHandlerException che) {
                try {
                    // The action map's locale is the first two characters of Config.language, so
                    // sv_SE becomes sv; a null or short value passes unchanged. Each failure is
                    // only logged and leaves server null.
                    server = registry.register(
                            "com.seven.client.Z7Socrates",
                            mimeTypes,
                            fileSuffixes,
                            actionNames,
                            new ActionNameMap[] {
                                new ActionNameMap(
                                    actionNames, actionTitles,
                                    ((Config.language != null) &&
                                    (Config.language.length() > 2)) ?
                                    Config.language.substring(0, 2) : Config.language
                                )
                    },
                            "com.seven.client.content.MailContentManager" ,
                            null);
                } catch (NullPointerException npe) {
                    Logger.debug("Unable to register content handler",npe);
                } catch (IllegalArgumentException iae) {
                    Logger.debug("Unable to register content handler",iae);
                } catch (ClassNotFoundException cnfe) {
                    Logger.debug(
                            "Unable to register content handler with classname not present",
                            cnfe);
                } catch (ContentHandlerException che2) {
                    Logger.debug(
                            "Unable to register content handler with ambiguous ID",
                            che2);
                } catch (SecurityException se) {
                    Logger.debug(
                            "Unable to register content handler with registration not permitted",
                            se);
                }
            }

            if (server != null) {

                // From here on, the registry calls invocationRequestNotify for each new request.
                server.setListener(this);

            }
        }
    }

    /** The main screen is up: requests are handled as they come, a pending one now. */
    public final void start() {
        // started is set before processing, so requests notified afterwards are handled at once.
        this.started = true;
        processInvocation();
    }
}
