package unnamed;

/**
 * An event of the compose screen's attachment field: activating it opens the file chooser to add an attachment.
 */
final class ResultTask implements Runnable {
	private final ComposeScreen compose;
	private final FormItem item;
	private final int event;

	ResultTask(ComposeScreen compose, FormItem item, int event) {
		this.compose = compose;
		this.item = item;
		this.event = event;
	}

	public void run() {
		// Only event 8 on the compose screen's item 8 opens the chooser. Any other event or item
		// does nothing.
		if (event == 8 && item == compose.getItem(8)) {
			new ManualAttachTask(compose).run();
		}
	}
}
