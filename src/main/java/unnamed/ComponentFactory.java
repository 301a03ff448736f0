package unnamed;

/** Platform services: the phone's contact store and files. */
public abstract class ComponentFactory {

    public abstract PimContactStore getContactStore();

    /**
     * Opening can fail with IOException, so callers must handle a file that cannot be opened.
     */
    public abstract FileHandle openFile(String url, int mode) throws java.io.IOException;

    /** Remembers a folder chosen by the user under the given key. */
    public abstract void setRoot(int key, String path);
}
