/*
 * Starts the device camera through the Content Handler registry of the running MIDlet. It sends an
 * invocation with action "get" and start-mode arguments, and a listener built from this launcher
 * receives the response. A failure to get the registry or to invoke is logged, and nothing else
 * happens.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

final class CameraLauncher implements Runnable {
    /**
     * The listener is built with this launcher, so it can reach this store.
     */
    final MailDataStore mailStore;

    CameraLauncher(MessageHost messagehost, MailDataStore mailStore) {
        this.mailStore = mailStore;
    }

    public final void run() {
        Registry registry;
        try {
            // An IllegalArgumentException here ends the run before any invocation is built.
            registry = Registry.getRegistry(Z7Socrates.midlet.getClass().
                    getName());
        } catch (IllegalArgumentException e) {
            Logger.debug("Unable to getRegistry", e);
            return;
        }
        Invocation invocation = new Invocation();
        invocation.setID("com.sonyericsson.camera");
        invocation.setAction("get");
        invocation.setArgs(new String[]{"StartMode", "StillImageAndVideo"});

        // The listener is set before invoke so that it is in place when the response arrives.
        registry.setListener(new CameraResponseListener(this));
        try {
            registry.invoke(invocation);
        } catch (IllegalArgumentException ex) {
            Logger.debug("Camera launch fail", ex);
        }
        catch (ContentHandlerException ex) {
            Logger.debug("Camera launch fail", ex);
        }
        catch (SecurityException ex) {
            Logger.debug("Camera launch fail", ex);

        }
        catch (IOException ex) {
            Logger.debug("Camera launch fail", ex);
        }
    }
}
