/*
 * Opens one FileConnection in the constructor and keeps it for the handle's life. Callers make the
 * file with prepare, write through openOutputStream, and then call close, which ignores errors
 * from closing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * An open file (JSR-75 FileConnection) that a download writes to.
 */
public final class FileHandle {
	private final FileConnection fc;

	public FileHandle(String url, int mode) throws IOException {
		fc = (FileConnection) Connector.open(url, mode);
	}

	public boolean exists() {
		return fc.exists();
	}

	public void delete() throws IOException {
		fc.delete();
	}

	/** Creates the (empty) file. */
	public void prepare() throws IOException {
		if (!fc.exists()) fc.create();
	}

	public OutputStream openOutputStream() throws IOException {
		return fc.openOutputStream();
	}

	public void close() {
		FileUtils.close(fc);
	}
}
