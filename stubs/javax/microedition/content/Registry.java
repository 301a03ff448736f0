/* Stand-in for JSR-211 (Content Handler API) javax.microedition.content: no jar on Maven Central. One in-memory
 * registry per JVM: handlers registered by applications, a camera handler ("com.sonyericsson.camera") that answers
 * with the picture file named by the system property camera.photo (a file: URL), the phone's own file viewer
 * ("phone.viewer", outside the program) that opens a file of any suffix by printing its name and size, the phone's
 * file manager sharing the file named by the system property share.file (a file: URL) with the first handler that
 * offers "send" once it listens, and delivery of an invocation to the registered handler whose ID, action, type or
 * suffix matches. */
package javax.microedition.content;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class Registry {
    public static final String CAMERA_ID = "com.sonyericsson.camera";

    private static final Hashtable registries = new Hashtable();
    private static final Vector servers = new Vector();
    private static final Server viewer = new Viewer();
    private static boolean shared;

    private ResponseListener listener;
    private final Vector responses = new Vector();

    public static Registry getRegistry(String classname) {
        if (classname == null)
            throw new IllegalArgumentException();
        synchronized (registries) {
            Registry r = (Registry) registries.get(classname);
            if (r == null) {
                r = new Registry();
                registries.put(classname, r);
            }
            return r;
        }
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++) {
                Server s = (Server) servers.elementAt(i);
                if (s.classname.equals(classname))
                    return s;
            }
        }
        throw new ContentHandlerException(classname, ContentHandlerException.NO_REGISTERED_HANDLER);
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
            ActionNameMap[] actionnames, String id, String[] accessAllowed) throws ContentHandlerException,
            ClassNotFoundException {
        Class.forName(classname);
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++)
                if (((Server) servers.elementAt(i)).id.equals(id == null ? classname : id))
                    throw new ContentHandlerException(id, ContentHandlerException.AMBIGUOUS);
            Server s = new Server(classname, id == null ? classname : id, types, suffixes, actions);
            servers.addElement(s);
            return s;
        }
    }

    /** The registered handlers that accept files with this suffix, then the phone's viewer, which opens any. */
    public ContentHandler[] forSuffix(String suffix) {
        Vector found = new Vector();
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++) {
                Server s = (Server) servers.elementAt(i);
                if (Server.contains(s.suffixes, suffix.toLowerCase()))
                    found.addElement(s);
            }
        }
        found.addElement(viewer);
        ContentHandler[] result = new ContentHandler[found.size()];
        found.copyInto(result);
        return result;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the invocation: the camera answers at once with the configured picture; any other request goes to the
     * matching registered handler. Returns false: no application here has to exit first.
     */
    public boolean invoke(Invocation invocation) throws IOException, ContentHandlerException {
        if (CAMERA_ID.equals(invocation.getID())) {
            final Invocation answer = new Invocation(System.getProperty("camera.photo"), "image/jpeg", CAMERA_ID);
            answer.status = answer.getURL() != null ? Invocation.OK : Invocation.CANCELLED;
            invocation.status = Invocation.WAITING;
            synchronized (responses) {
                responses.addElement(answer);
            }
            if (listener != null) {
                new Thread() {
                    public void run() {
                        listener.invocationResponseNotify(Registry.this);
                    }
                }.start();
            }
            return false;
        }
        Server target = find(invocation);
        if (target == null)
            throw new ContentHandlerException(String.valueOf(invocation), ContentHandlerException.NO_REGISTERED_HANDLER);
        target.deliver(invocation);
        return false;
    }

    /**
     * Returns null at once when nothing is queued, whatever wait is; in JSR-211 wait true blocks
     * until a response arrives.
     */
    public Invocation getResponse(boolean wait) {
        synchronized (responses) {
            if (responses.isEmpty())
                return null;
            Invocation i = (Invocation) responses.elementAt(0);
            responses.removeElementAt(0);
            return i;
        }
    }

    private static Server find(Invocation inv) {
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++) {
                Server s = (Server) servers.elementAt(i);
                if (s.accepts(inv))
                    return s;
            }
        }
        return viewer.accepts(inv) ? viewer : null;
    }

    static class Server implements ContentHandlerServer {
        final String classname;
        final String id;
        private final String[] types;
        private final String[] suffixes;
        private final String[] actions;
        private final Vector requests = new Vector();
        private RequestListener listener;

        Server(String classname, String id, String[] types, String[] suffixes, String[] actions) {
            this.classname = classname;
            this.id = id;
            this.types = types == null ? new String[0] : types;
            this.suffixes = suffixes == null ? new String[0] : suffixes;
            this.actions = actions == null ? new String[0] : actions;
        }

        public String getID() {
            return id;
        }

        public boolean hasAction(String action) {
            return contains(actions, action);
        }

        boolean accepts(Invocation inv) {
            if (inv.getID() != null)
                return inv.getID().equals(id);
            if (inv.getAction() != null && !contains(actions, inv.getAction()))
                return false;
            if (inv.getType() != null)
                return contains(types, inv.getType());
            String url = inv.getURL();
            if (url == null)
                return false;
            for (int i = 0; i < types.length; i++)
                if (types[i].endsWith(":") && url.startsWith(types[i]))
                    return true;
            for (int i = 0; i < suffixes.length; i++)
                if (url.toLowerCase().endsWith(suffixes[i]))
                    return true;
            return false;
        }

        private static boolean contains(String[] a, String s) {
            for (int i = 0; i < a.length; i++)
                if (a[i].equals(s))
                    return true;
            return false;
        }

        void deliver(Invocation inv) {
            inv.status = Invocation.ACTIVE;
            synchronized (requests) {
                requests.addElement(inv);
            }
            if (listener != null)
                listener.invocationRequestNotify(this);
        }

        /**
         * Also ignores wait and returns null when no request is queued, where JSR-211 blocks until
         * one is.
         */
        public Invocation getRequest(boolean wait) {
            synchronized (requests) {
                if (requests.isEmpty())
                    return null;
                Invocation i = (Invocation) requests.elementAt(0);
                requests.removeElementAt(0);
                return i;
            }
        }

        public boolean finish(Invocation invocation, int status) {
            if (invocation.status != Invocation.ACTIVE && invocation.status != Invocation.HOLD)
                throw new IllegalStateException();
            invocation.status = status;
            // Always false here; in JSR-211 true means this application must exit so pending
            // requests or responses can be handled.
            return false;
        }

        public void setListener(RequestListener listener) {
            this.listener = listener;
            String file = System.getProperty("share.file");
            synchronized (Registry.class) {
                if (listener == null || file == null || shared || !hasAction("send"))
                    return;
                shared = true;
            }
            Invocation share = new Invocation(file, null, id);
            share.setAction("send");
            deliver(share);
        }
    }

    /** The phone's file viewer: opens a file of any suffix; here it prints the file's name and size. */
    static final class Viewer extends Server {
        Viewer() {
            super("phone.viewer", "phone.viewer", null, null, new String[] { "open" });
        }

        void deliver(Invocation inv) {
            try {
                FileConnection fc = (FileConnection) Connector.open(inv.getURL(), Connector.READ);
                try {
                    inv.status = fc.exists() ? Invocation.OK : Invocation.ERROR;
                    System.out.println("[phone.viewer] " + fc.getName() + (fc.exists() ? ", " + fc.fileSize() + " bytes" : ": no such file"));
                } finally {
                    fc.close();
                }
            } catch (IOException e) {
                System.out.println("[phone.viewer] cannot open " + inv.getURL() + ": " + e);
                inv.status = Invocation.ERROR;
            }
        }
    }
}
