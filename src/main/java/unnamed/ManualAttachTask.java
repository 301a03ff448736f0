package unnamed;

/**
 * Lets the user pick the file to attach in the file chooser, after attaching it automatically failed.
 */
final class ManualAttachTask implements Runnable {
	private final ComposeScreen compose;

	ManualAttachTask(ComposeScreen compose) {
		this.compose = compose;
	}

	public void run() {
		AttachmentListener chooser = new AttachmentListener(0);
		// The chosen file goes to this compose screen.
		chooser.setComposeTarget(compose);
		chooser.open();
	}
}
