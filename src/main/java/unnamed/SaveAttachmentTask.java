/*
 * Runnable that has the owner's viewer, cast to MessageViewer, save its attachment under the
 * owner's base path.
 */
package unnamed;

final class SaveAttachmentTask implements Runnable {

    private final AttachmentListener owner;

    SaveAttachmentTask(AttachmentListener listener) {
        this.owner = listener;
    }

    public final void run() {
        ((MessageViewer) AttachmentListener.getViewer(owner)).saveAttachment(
                AttachmentListener.getBasePath(owner));
    }
}
