package unnamed;

import java.io.OutputStream;

/**
 * One attachment download: where it goes, and the listener of its scheduler task. Progress and the end of the task
 * are passed on to the viewer; at the end the output is closed, and a failed or cancelled file is removed.
 */
final class AttachmentDownloader implements ChangeListener {
	String directory;
	String fileName;
	FileHandle fileHandle;
	final Account account;
	final FileAttachment attachment;
	final TransferSession transferSession;
	private final MessageViewer viewer;
	int task;

	AttachmentDownloader(String directory, String fileName, Account account, FileAttachment attachment,
			TransferSession transferSession, MessageViewer viewer) {
		this.directory = directory;
		this.fileName = fileName;
		this.account = account;
		this.attachment = attachment;
		this.transferSession = transferSession;
		this.viewer = viewer;
	}

	public void onTaskFinished(Task t, Result result) {
		int total = t.getInt(11, 0);
		// Progress passes the bytes done (param 4) and the total, and leaves the output open.
		if (Result.IN_PROGRESS.equals(result)) {
			viewer.onTransferEvent(result, t.getType(), transferSession, t.getInt(4, 0), total);
			return;
		}
		try {
			// Any end, success or not, closes the output before the file is touched.
			OutputStream out = (OutputStream) t.getParam(6);
			if (out != null) out.close();
		} catch (Exception e) {
			Logger.debug("Closing download", e);
		}
		if (fileHandle != null) {
			// Only a failed or cancelled download removes its partial file. The handle is closed
			// in every case.
			if (!Result.isSuccess(result)) {
				try {
					fileHandle.delete();
				} catch (Exception e) {
					Logger.debug("Removing partial download", e);
				}
			}
			fileHandle.close();
		}
		// The final report gives the total as done, even on failure.
		viewer.onTransferEvent(result, t.getType(), transferSession, total, total);
	}
}
