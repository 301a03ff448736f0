/* Stand-in for JSR-211 (Content Handler API) javax.microedition.content: no jar on Maven Central. One in-memory
 * registry per JVM: handlers registered by applications, a camera handler ("com.sonyericsson.camera") that answers
 * with the picture file named by the system property camera.photo (a file: URL), and delivery of an invocation to
 * the registered handler whose ID, action, type or suffix matches. */
package javax.microedition.content;

public class Invocation {
    public static final int INIT = 1;
    public static final int ACTIVE = 2;
    public static final int WAITING = 3;
    public static final int HOLD = 4;
    public static final int OK = 5;
    public static final int CANCELLED = 6;
    public static final int ERROR = 7;

    private String url;
    private String type;
    private String id;
    private String action;
    private String[] args;
    int status = INIT;

    public Invocation() {
    }

    public Invocation(String url, String type, String id) {
        this.url = url;
        this.type = type;
        this.id = id;
    }

    public String getURL() { return url; }

    public String getType() { return type; }

    public String getID() { return id; }

    public void setID(String id) { this.id = id; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }

    public void setArgs(String[] args) { this.args = args; }

    public int getStatus() { return status; }

    public String toString() {
        return "Invocation[" + id + "," + action + "," + url + "," + status + "]";
    }
}
