/*
 * Supplies MIDP platform services: a phone-book store created on first request, a new file handle
 * for each open, and a table of root paths.
 */
package unnamed;

/** The MIDP platform: JSR-75 PIM contacts and FileConnection files. */
final class MidpComponentFactory extends ComponentFactory {

    private PimContactStore contacts;

    private final ConnectorSettings roots = new ConnectorSettings();

    /**
     * Synchronized so that concurrent first calls share one store.
     */
    public synchronized PimContactStore getContactStore() {
        if (contacts == null)
            contacts = new PimContactStore();
        return contacts;
    }

    public FileHandle openFile(String url, int mode) throws java.io.IOException {
        return new FileHandle(url, mode);
    }

    public void setRoot(int key, String path) {
        roots.put(key, path);
    }
}
