/*
 * Opens the attachment selected in a message viewer. run looks up the message's server id, builds
 * the transfer settings and submits a chunked download into memory while a progress alert shows.
 * onTaskFinished then shows the bytes as an image, plays them as audio or video, or shows them as
 * UTF-8 text. The command listener returns to the viewer after closing any player, so Back on the
 * image form and Stop on the media form both lead back.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Opens the viewer's selected attachment: downloads it into memory and shows text or an image, or plays audio and
 * video.
 */
final class OpenAttachment implements Runnable, ChangeListener, CommandListener {
	private final MessageViewer viewer;
	private final FileAttachment file;
	private Player player;

	OpenAttachment(MessageViewer viewer) {
		this.viewer = viewer;
		// The attachment is captured at construction, so a later change of the viewer's selection
		// does not affect this download.
		this.file = viewer.currentAttachment;
	}

	public void run() {
		Account account = viewer.account;
		TransferSession session = viewer.messageRef.getItemKey();
		Transport transport = account.getPushChannel().getTransport(session.storeId, (byte) account.accountId,
				account.address);
		DeviceInfo info = file.getInfo();
		// One-element array that the item map fills with the message's server id, read back as
		// serverId[0].
		int[] serverId = new int[1];
		account.getServiceItem(session.storeId).getItemMap().getItemId(session, serverId);
		ConnectorSettings config = new ConnectorSettings();
		String name = file.getName();
		config.put(1051665, name.substring(name.lastIndexOf('/') + 1));
		config.put(1051698, new Integer(info.getFullSize()));
		config.put(1051704, new Integer(info.getEstimatedSize()));
		config.put(1051649, new Integer(serverId[0]));
		ChunkTransfer transfer = new ChunkTransfer(transport, config);
		transfer.session = session;
		// The larger of the full and estimated sizes bounds the download; for example, full 0 and
		// estimated 5000 gives 5000, fetched in 32 KB chunks.
		int total = Math.max(info.getFullSize(), info.getEstimatedSize());
		transfer.taskToken = TaskScheduler.submitAttachmentDownload(transfer, account, new ChunkBuffer(), 0, total,
				32 * 1024, this);
		ScreenBase.showAlert(new Alert("H\u00e4mtar", 256, transfer.taskToken));
	}

	public void onTaskFinished(Task task, Result result) {
		// Progress reports are ignored; only a final result closes the alert with id 256.
		if (Result.IN_PROGRESS.equals(result)) return;
		ScreenBase.closeAlerts(new int[] { 256 });
		if (!Result.isSuccess(result)) {
			if (!Result.CANCELED.equals(result)) ScreenBase.showMessage("Det g\u00e5r inte att \u00f6ppna den bifogade filen");
			return;
		}
		byte[] data = ((ChunkBuffer) task.getParam(6)).getBytes();
		String mime = file.getMimeType().toLowerCase();
		try {
			if (mime.startsWith("image")) {
				Form form = new Form(file.getName());
				form.append(Image.createImage(data, 0, data.length));
				form.addCommand(Commands.back);
				form.setCommandListener(this);
				Z7Socrates.show(form);
			} else if (mime.startsWith("audio") || mime.startsWith("video")) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
				player.start();
				Form form = new Form(file.getName());
				form.addCommand(Commands.stop);
				form.setCommandListener(this);
				Z7Socrates.show(form);
			} else {
				BaseScreen.showText(file.getName(), new String(data, "UTF-8"), viewer);
			}
		} catch (Exception e) {
			Logger.debug("Open attachment " + file.getName(), e);
			ScreenBase.showMessage("Det g\u00e5r inte att \u00f6ppna den bifogade filen");
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Only the audio/video form sets a player, and it is released before leaving so playback
		// stops.
		if (player != null) {
			player.close();
			player = null;
		}
		Z7Socrates.show(viewer);
	}
}
