package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.content.ContentHandler;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

/**
 * Content handlers (JSR-211) of the phone for files, found by file suffix.
 */
public final class MimeRegistry {
	/** The id of a handler that opens files with the file's suffix, or null. */
	public static String findHandler(String fileName) {
		// The suffix keeps its dot, so "a.b.jpg" gives ".jpg". A name without a dot has no
		// handler.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) return null;
		try {
			ContentHandler[] handlers = registry().forSuffix(fileName.substring(dot));
			// The first handler offering "open" wins. A null array counts as none.
			for (int i = 0; handlers != null && i < handlers.length; i++) {
				if (handlers[i].hasAction("open")) return handlers[i].getID();
			}
			return null;
		} catch (Exception e) {
			Logger.debug("No content handler for " + fileName, e);
			return null;
		}
	}

	/** Hands the file to its handler; false when there is none or the phone refuses. */
	public static boolean open(String url, String mimeType) {
		// The url itself is matched by suffix, so a url without a dot is never opened.
		String id = findHandler(url);
		if (id == null) return false;
		try {
			Invocation invocation = new Invocation(url, mimeType, id);
			invocation.setAction("open");
			registry().invoke(invocation);
			return true;
		} catch (Exception e) {
			Logger.debug("Open failed: " + url, e);
			return false;
		}
	}

	private static Registry registry() {
		// The registry is looked up under the running MIDlet's class name.
		return Registry.getRegistry(Z7Socrates.midlet.getClass().getName());
	}
}
