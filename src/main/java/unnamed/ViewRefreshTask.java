package unnamed;

final class ViewRefreshTask implements Runnable {

    private final AttachmentListener owner;

    ViewRefreshTask(AttachmentListener listener) {
        this.owner = listener;
    }

    /**
     * The cast fails unless the owner's viewer is a MessageViewer.
     */
    public final void run() {
        ((MessageViewer) AttachmentListener.getViewer(owner)).saveAttachment(
                AttachmentListener.getBasePath(owner));
    }
}
