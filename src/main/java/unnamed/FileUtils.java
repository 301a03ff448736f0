/*
 * Static file helpers. Each one that touches the file system opens its own FileConnection and
 * closes it in finally, and failures to open become false or 0 instead of exceptions. MIME types
 * come from a fixed extension table that the text and media checks share.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.Manager;

/**
 * File system helpers over JSR-75 FileConnection. Paths are file:/// URLs.
 */
public final class FileUtils {
	/**
	 * Entries are extension and type pairs read two at a time, so the array length must stay even.
	 */
	private static final String[] TYPES = {
		".txt", "text/plain", ".htm", "text/html", ".html", "text/html", ".jpg", "image/jpeg", ".jpeg", "image/jpeg",
		".gif", "image/gif", ".png", "image/png", ".bmp", "image/bmp", ".mp3", "audio/mpeg", ".wav", "audio/x-wav",
		".amr", "audio/amr", ".mid", "audio/midi", ".aac", "audio/aac", ".3gp", "video/3gpp", ".mp4", "video/mp4",
		".pdf", "application/pdf", ".doc", "application/msword", ".jar", "application/java-archive" };

	public static String mimeTypeOf(String name) {
		String n = name == null ? "" : name.toLowerCase();
		for (int i = 0; i < TYPES.length; i += 2) {
			// Matching uses the lowercased name, so "PHOTO.JPG" gives image/jpeg; the first
			// matching pair wins.
			if (n.endsWith(TYPES[i])) return TYPES[i + 1];
		}
		return "application/octet-stream";
	}

	public static boolean isTextFile(String name) {
		return mimeTypeOf(name).startsWith("text/");
	}

	/** Audio or video the phone's media player lists as supported. */
	public static boolean isSupportedMedia(String name) {
		String mime = mimeTypeOf(name);
		// A null protocol asks the player for its content types across all protocols.
		String[] types = Manager.getSupportedContentTypes(null);
		for (int i = 0; types != null && i < types.length; i++) {
			if (types[i].equalsIgnoreCase(mime)) return true;
		}
		return false;
	}

	public static boolean fileExists(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return fc.exists();
		} catch (IOException e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/** 1 when a file can be written at url (its directory exists and is writable), 0 otherwise. */
	public static int getWriteStatus(String url, int mode) {
		FileConnection dir = null;
		try {
			// Opens the text up to and including the last slash, which is the directory holding
			// the file.
			dir = (FileConnection) Connector.open(url.substring(0, url.lastIndexOf('/') + 1), mode);
			return dir.exists() && dir.isDirectory() && dir.canWrite() ? 1 : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			close(dir);
		}
	}

	/** A name in dir that no file uses yet: "a.txt", then "a(1).txt", "a(2).txt", ... */
	public static String resolveFileName(String dir, String name) {
		int dot = name.lastIndexOf('.');
		// A dot at position 0 counts as no extension, so ".profile" is numbered as ".profile(1)".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		// With a.txt and a(1).txt taken, the loop tries i = 1 and 2 and returns a(2).txt.
		for (int i = 1; fileExists(dir + candidate); i++) {
			candidate = base + "(" + i + ")" + ext;
		}
		return candidate;
	}

	public static boolean createDirectory(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			// An entry that already exists counts as success; only an exception gives false.
			if (!fc.exists()) fc.mkdir();
			return true;
		} catch (Exception e) {
			Logger.debug("mkdir " + url, e);
			return false;
		} finally {
			close(fc);
		}
	}

	static String[] listRoots() {
		java.util.Vector v = new java.util.Vector();
		for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) v.addElement(e.nextElement());
		String[] roots = new String[v.size()];
		v.copyInto(roots);
		return roots;
	}

	static void close(FileConnection fc) {
		if (fc != null) {
			try {
				fc.close();
			} catch (IOException ignore) {
			}
		}
	}
}
