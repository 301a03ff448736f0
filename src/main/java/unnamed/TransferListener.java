package unnamed;

/**
 * Progress and end of a chunked transfer (attachment download, mail upload).
 */
public interface TransferListener {
	/**
	 * One callback for progress and for the end; session is the key of the mail item.
	 */
	void onTransferEvent(Result status, int type, TransferSession session, int progress, int total);
}
