/*
 * Builds an attachment's property map, either copied from another map or from a name, sizes and
 * MIME type, and reads it back. When no MIME type is known, FileUtils guesses one from the file
 * name's extension.
 */
package unnamed;

/**
 * One attachment's properties: 1051665 file name, 1051698 full size, 1051704 estimated size, 1051706 MIME type,
 * 1051705 local path (files chosen on the phone), 1051707 content.
 */
public final class FileAttachment extends ConnectorSettings {
	public FileAttachment(ConnectorSettings src) {
		super(src);
	}

	public FileAttachment(String name, int fullSize, int estimatedSize, String mimeType) {
		put(1051665, name);
		put(1051698, new Integer(fullSize));
		put(1051704, new Integer(estimatedSize));
		// A null or empty MIME type falls back to the extension, so "a.pdf" stores
		// application/pdf.
		put(1051706, mimeType == null || mimeType.length() == 0 ? FileUtils.mimeTypeOf(name) : mimeType);
	}

	public String getName() {
		return getString(1051665, "");
	}

	public String getMimeType() {
		String mime = getString(1051706, null);
		return mime == null || mime.length() == 0 ? FileUtils.mimeTypeOf(getName()) : mime;
	}

	public DeviceInfo getInfo() {
		return new DeviceInfo(this);
	}

	public void setProperty(int key, String value) {
		put(key, value);
	}

	public void setContent(byte[] content) {
		put(1051707, content);
	}
}
