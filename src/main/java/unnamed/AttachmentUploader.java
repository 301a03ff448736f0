package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Uploads the phone files attached to a mail of the outbox (attachments with a local path, 1051705; the mail itself
 * carries a 1-byte placeholder), one file after another, in chunks on the mail service's transport. The transport
 * serves one transfer at a time, so the mails' uploads wait for each other. A failed upload is passed on to the mail
 * store, which moves the mail back to the drafts.
 */
final class AttachmentUploader implements ChangeListener {
	static final int CHUNK_SIZE = 32 * 1024;
	/**
	 * Uploaders waiting for the transport, first come first served. The set is also the lock for
	 * active.
	 */
	private static final ObjectSet waiting = new ObjectSet();
	private static AttachmentUploader active;

	private final MailDataStore store;
	private final TransferSession session;
	/** The mail's item id on the relay */
	private final int itemId;
	private final ObjectSet files = new ObjectSet();
	private FileConnection file;

	AttachmentUploader(MailDataStore store, TransferSession session, ObjectSet attachments) {
		this.store = store;
		this.session = session;
		int[] id = new int[1];
		store.getAccount().getServiceItem(256).getItemMap().getItemId(session, id);
		// Stays 0 if the item map leaves the slot unset.
		itemId = id[0];
		for (int i = 0; i < attachments.size(); i++) {
			if (((ConnectorSettings) attachments.elementAt(i)).containsKey(1051705)) {
				files.add(attachments.elementAt(i));
			}
		}
	}

	/** Starts the uploads of this mail now, or after the uploads before it. */
	void start() {
		// Checking and setting active under one lock keeps two mails from both becoming active.
		synchronized (waiting) {
			if (active != null) {
				waiting.add(this);
				return;
			}
			active = this;
		}
		next();
	}

	/** Starts the upload of the next file; when none is left, the next mail's uploads start. */
	private void next() {
		if (files.size() == 0) {
			AttachmentUploader following = null;
			synchronized (waiting) {
				// When active is left null, the next start() runs at once instead of waiting.
				if (waiting.size() > 0) {
					following = (AttachmentUploader) waiting.elementAt(0);
					waiting.removeElementAt(0);
				}
				active = following;
			}
			if (following != null) {
				following.next();
			}
			return;
		}
		FileAttachment attachment = new FileAttachment((ConnectorSettings) files.elementAt(0));
		// The file is removed before it is opened, so a failure does not retry it.
		files.removeElementAt(0);
		Account account = store.getAccount();
		try {
			file = (FileConnection) Connector.open(attachment.getString(1051705, null), Connector.READ);
			int size = (int) file.fileSize();
			ConnectorSettings params = new ConnectorSettings();
			params.put(ItemChange.ITEM_ID, new Integer(itemId));
			params.put(1051665, attachment.getName());
			params.put(1051698, new Integer(size));
			ChunkTransfer transfer = new ChunkTransfer(account.getPushChannel().getTransport((short) 256,
					(byte) account.accountId, account.address), params);
			transfer.session = session;
			// The input stream stays open until onTaskFinished closes it.
			transfer.taskToken = TaskScheduler.submitAttachmentUpload(transfer, account, size, file.openInputStream(),
					itemId, 0, CHUNK_SIZE, this);
		} catch (Exception e) {
			Logger.debug("Upload of " + attachment.getName(), e);
			FileUtils.close(file);
			// No bytes were sent, so the failure reports zero progress.
			fail(0, 0);
		}
	}

	public void onTaskFinished(Task task, Result result) {
		try {
			((InputStream) task.getParam(6)).close();
		} catch (Exception e) {
			Logger.debug("Closing upload", e);
		}
		// The stream and the file are closed on both success and failure before moving on.
		FileUtils.close(file);
		if (Result.isSuccess(result)) {
			next();
		} else {
			fail(task.getInt(4, 0), task.getInt(9, 0));
		}
	}

	/** The mail goes back to the drafts; its other files are not sent. */
	private void fail(int offset, int total) {
		store.onTransferEvent(Result.FAILURE, store.getAccount().accountId, session, offset, total);
		// With the list empty, next() hands the transport straight to the following mail.
		files.removeAllElements();
		next();
	}
}
