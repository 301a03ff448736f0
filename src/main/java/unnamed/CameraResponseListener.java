package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class CameraResponseListener implements ResponseListener {
    private final CameraLauncher owner;

    CameraResponseListener(CameraLauncher owner) {
        this.owner = owner;
    }

    public final void invocationResponseNotify(Registry registry) {
        Logger.notice("Response notification from Camera: " + registry);
        if (registry != null) {
            // Passing false asks the registry not to wait, so null here means no response is
            // ready.
            Invocation invocation = registry.getResponse(false);
            if (invocation != null) {
                String path = invocation.getURL();
                Logger.info("Camera response:" + path + " | " + invocation);
                if (path != null) {
                    FileConnection conn = null;
                    // the path is file:/// but we want file://localhost/
                    try {
                        if (!path.startsWith("file://localhost/")) {
                            if (path.startsWith("file:///")) {
                                path = "file://localhost/"
                                    + path.substring("file:///".length());
                            }
                        }
                        conn = (FileConnection) Connector
                            .open(path, Connector.READ);

                        String fileName = path.substring(path.lastIndexOf('/') + 1);
                        // Both size arguments come from the open connection, cast to int, before
                        // it is closed. The attachment keeps only a one-byte content array, with
                        // the file's path stored as property 1051705.
                        FileAttachment attachment = new FileAttachment(fileName, (int) conn
                            .fileSize(), (int) conn.fileSize(), "");
                        conn.close();
                        attachment.setProperty(1051705, path);
                        attachment.setContent(new byte[1]);

                        ObjectSet list = new ObjectSet();
                        list.add(attachment);

                        ComposeScreen editor = new ComposeScreen(null, owner.mailStore);
                        editor.setAttachments(list);
                        Z7Socrates.show(editor);
                    } catch (Exception exc) {
                        // Any failure, including fileSize throwing while the connection is open,
                        // closes the connection here and shows no editor.
                        Logger.debug("Unable to open camera result: " + path, exc);
                        FileUtils.close(conn);
                    }
                } else {
                    Logger.warn("No camera result");
                }
            } else {
                Logger.warn("No camera result invocation");
            }
        }
    }
}
