/* Stand-in for JSR-211 (Content Handler API) javax.microedition.content: no jar on Maven Central. One in-memory
 * registry per JVM: handlers registered by applications, a camera handler ("com.sonyericsson.camera") that answers
 * with the picture file named by the system property camera.photo (a file: URL), and delivery of an invocation to
 * the registered handler whose ID, action, type or suffix matches. */
package javax.microedition.content;

public interface ContentHandler {
    String getID();

    boolean hasAction(String action);
}
