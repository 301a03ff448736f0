/*
 * Runs first-time setup as a numbered stage machine. showStage builds the screen for the current
 * stage, and commandAction reacts to the user's choice and then shows the stage it picked;
 * onTaskFinished does the same when a task ends. computeNextStage moves forward, skipping the
 * permission prompt when every listed permission is granted and skipping the host form when
 * defaults exist. computeNextStageAfterCheck picks where to fall back to. Host, port and phone
 * live in fields, and saveSettings writes them to the account properties after each edit.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ProvisioningWizard implements ChangeListener, CommandListener {

	public int stage;

	private InputForm form;

	private BaseScreen screen;

	private String host = "";
	private int port = 0;
	private String phone = "";

	private String defaultHost = null;
	private int defaultPort = -1;

	private TimerTask timerTask = null;

	private Object lock = new Object();
	/**
	 * Set once computeNextStage passes stage 6, so stage 5 leads to 6 only the first time.
	 */
	private boolean permissionsRequested = false;

	/**
	 * The stored host and port override the configured defaults, and a stored port that is not a
	 * number makes Integer.parseInt throw. The merged values are saved back at once.
	 */
	public ProvisioningWizard() {
		defaultHost = Config.defaultHost;
		if (defaultHost != null) {
			host = defaultHost;
		}
		defaultPort = ErrorBuilder.toInt(Config.defaultPort);
		if (defaultPort > 0) {
			port = defaultPort;
		}

		phone = (String) AccountManager.getProperties().get(5);
		if (phone == null) {
			phone = "";
		}

		String ovHost = (String) AccountManager.getProperties().get(8);
		String ovPort = (String) AccountManager.getProperties().get(9);

		if (ovHost != null && ovHost.length() > 0) {
			host = ovHost;
		}
		if (ovPort != null && ovPort.length() > 0) {
			port = Integer.parseInt(ovPort);
		}

		saveSettings();
	}

	/**
	 * The argument is the stage before the one shown, so setStage(-1) displays stage 0.
	 */
	public final void setStage(int first_stage) {
		stage = first_stage;
		stage = computeNextStage();
		showStage();
	}

	private void showStage() {
		Logger.notice("Running prov wiz at stage:" + stage);

		switch (stage) {
		case 0: {

			screen = new BaseScreen(false);
			showPrompt("Användningen av Norrtel Mobil E-post Direkt regleras av de slutanvändarvillkor som Norrtel har ställt upp. Villkoren för användning kan läsas på http://eula.example/terms",
					Commands.accept, Commands.notAccept);
			break;
		}
		case 1: {

			screen = new BaseScreen(false);
			showPrompt("Det här programmet kräver en regelbunden tillgång till trådlösa datatjänster, och kan använda sig av SMS för att upprätta eller upprätthålla anslutningen till Norrtel Mobil E-post Direkt. "
					+ "Frågor om tjänstevillkor och kostnader besvaras av din nätverksoperatör. Genom att välja OK nedan bekräftar du att du tar ansvar för alla de kostnader som kan uppstå till följd av din användning av tjänsten.",
					Commands.ok, Commands.cancel);
			break;
		}
		case 2: {

			screen = new BaseScreen(false);
			showPrompt("Om du ska kunna få tillgång till alla dina data i realtid måste du tillåta programmet att göra vissa saker, t.ex. ansluta till internet, "
					+ "läsa och skriva data på telefonen och starta automatiskt. Svara ja om du vill tillåta allt eller gå till programinställningarna om du "
					+ "bara vill tillåta vissa åtgärder.", Commands.ok, Commands.exit);
			break;
		}
		case 3: {

			Hashtable data = new Hashtable();

			data.put("host", host == null ? "" : host);
			data.put("port", new Integer(port));

			form = new InputForm(this, data);
			form.setCommandListener(this);

			Z7Socrates.show(form);

			break;
		}
		case 4: {
			return;
		}
		case 5: {
			final boolean editable = true;

			Hashtable data = new Hashtable();
			data.put("phone", phone);
			data.put("editable", Validator.toBooleanObject(editable));

			form = new InputForm(this, data);
			form.setInputMode(3, 1);
			form.setCommandListener(this);

			Z7Socrates.show(form);
			break;
		}
		// Stage 6 has no screen; computeNextStage sets permissionsRequested and moves on to stage
		// 7.
		case 6: {

			stage = computeNextStage();
			showStage();
			break;
		}
		case 7: {

			ScreenBase.closeAlerts(new int[] { 256, 128 });

			screen = new BaseScreen(false);

			showPrompt("Vi måste bekräfta identiteten för din enhet för att du ska kunna använda E-post Direkt.", Commands.ok, Commands.cancel);

			break;
		}
		case 9: {
			// waits for any current holder of the lock
			synchronized (lock) {
			}

			screen = new BaseScreen(false);
			showPrompt("Det går inte att bekräfta enhetens identitet.", Commands.exit, Commands.retry);
			break;
		}
		// Closes every screen and shows a progress alert tied to the id of the submitted connector
		// request.
		case 99: {
			ScreenBase.dismissAll();
			final int commandId = TaskScheduler.submitGetConnectors();
			ScreenBase.showAlert(new Alert("Ansluter...", 256, commandId));

			break;
		}
		}
	}

	/**
	 * The logo replaces the text title when one is available, and cancel may be null for a
	 * one-button prompt.
	 */
	private void showPrompt(String text, Command soft, Command cancel) {

		if (Titles.getLogo() == null) {
			screen.setTitle("E-post Direkt");
		} else {
			screen.setIcon(Titles.getLogo());
		}

		screen.setText(text, false);
		screen.addCommand(soft);
		if (cancel != null) {
			screen.addCommand(cancel);
		}
		screen.setCommandListener(this);
		Z7Socrates.show(screen);
	}

	/**
	 * Keeps the characters at the positions that Validator.nextDigitIndex reports. It returns an
	 * empty string when the result is shorter than 4, longer than 14 or contains the run
	 * 123456789, so a 3-digit result comes back empty.
	 */
	public static String sanitizePhone(String p) {
		StringBuffer buf = new StringBuffer();

		int i = 0, k;
		while ((k = Validator.nextDigitIndex(p, i)) != -1) {
			buf.append(p.charAt(k));
			i = k + 1;
		}
		p = buf.toString();

		if (p.length() < 4 || p.length() > 14 || p.indexOf("123456789") >= 0) {
			p = "";
		}

		return p;
	}

	/**
	 * After the handling for each stage, cases that break go on to showStage for the new stage.
	 * Cases that return leave the screen to a shutdown, a message or a running task.
	 */
	public final void commandAction(Command cmd, Displayable item) {

		switch (stage) {
		case 0:
			if (cmd == Commands.accept || cmd == Commands.acceptReply) {
				stage = computeNextStage();
			} else if (cmd == Commands.cancel || cmd == Commands.notAccept) {
				AccountManager.shutdown(false, false);
				return;
			}
			break;
		case 1: {
			if (cmd == Commands.ok) {
				stage = computeNextStage();
			} else {
				AccountManager.shutdown(false, false);
				return;
			}
			break;
		}
		case 2: {

			if (cmd == Commands.ok) {
				stage = computeNextStage();
			} else if (cmd == Commands.exit) {
				AccountManager.shutdown(false, false);
				return;
			}

			break;
		}
		case 3: {

			host = form.getFieldValue(1);
			// Host and port are read before the command is checked, so both Next and other
			// commands save edits; a port that is not a number stops Next with a message, and
			// other commands keep the port as it was.
			int entered = ErrorBuilder.toInt(form.getFieldValue(2));
			if (entered < 0 && cmd == Commands.next) {
				ScreenBase.showMessage("Ange ett giltigt portnummer.");
				return;
			}
			if (entered >= 0) {
				port = entered;
			}
			saveSettings();
			if (cmd == Commands.next) {
				form = null;
				stage = computeNextStage();
				break;
			}
			stage = computeNextStageAfterCheck();
			break;
		}
		case 5:
		case 99: {

			if (cmd == Commands.next) {
				phone = ProvisioningWizard.sanitizePhone(form.getFieldValue(2));
				if (phone.length() == 0) {
					ScreenBase.showMessage("Ange ett giltigt telefonnummer.");
					return;
				}
				// This one number returns to the host and port form instead of continuing, and the
				// phone is not saved.
				if (phone.equals("73836")) {
					stage = 3;
					showStage();
					return;
				}

				stage = computeNextStage();

				Logger.notice("PHONE:" + phone);

				saveSettings();
			} else {
				AccountManager.shutdown(false, false);
				return;
			}

			break;
		}
		case 7: {
			if (cmd == Commands.ok) {
				// There is no showStage here: the identification alert stays up until
				// onTaskFinished picks the next stage.
				identifyDevice(phone, this);
				return;
			} else {
				AccountManager.shutdown(false, false);
				return;
			}
		}
		case 9: {
			if (cmd == Commands.exit) {
				AccountManager.shutdown(false, false);
				return;
			} else if (cmd == Commands.retry) {
				// Retry repeats identification from stage 7 unless the device is preprovisioned;
				// in that case the phone can be entered again first.
				if (!isPreprovisioned()) {
					stage = 7;
					showStage();
					identifyDevice(phone, this);
					return;
				} else {
					stage = 5;
					showStage();
				}
			}
			return;
		}
		}

		showStage();
	}

	/**
	 * Properties 5, 8 and 9 are the same keys the constructor reads, so saved values win over the
	 * defaults on the next start.
	 */
	private void saveSettings() {
		AccountManager.getProperties().put(8, host);
		AccountManager.getProperties().put(9, Integer.toString(port));
		AccountManager.getProperties().put(5, phone);
		AccountManager.flushSettings();
	}

	/**
	 * Example from stage 1 with every permission granted, defaults set and no preprovisioning:
	 * stage 2's check copies the defaults into host and port, stage 3 is passed over, and stage
	 * 5's check returns 6 because permissions were not yet requested.
	 */
	private int computeNextStage() {
		switch (stage) {
		case -1:
			return 0;
		case 0:
			return 1;
		case 1: {
			String perms = Z7Socrates.midlet.getAppProperty("MIDlet-Permissions");

			boolean permOk = true;
			if (perms == null) {
				perms = "";
			}
			// Splits the permission list on commas and stops at the first permission that
			// checkPermission rates below 1; a missing list counts as all granted.
			for (int i = 0; i < perms.length();) {
				int end = perms.indexOf(',', i);
				if (end < 0) {
					end = perms.length();
				}

				if (Z7Socrates.midlet.checkPermission(perms.substring(i, end).trim()) < 1) {
					permOk = false;
					break;
				}
				i = end + 1;
			}

			if (!permOk) {
				return 2;
			}

			// no break here - fall through
		}
		case 2: {

			// Without both a default host and a default port, the user must enter them on stage 3.
			if (defaultHost == null || defaultPort == -1) {
				return 3;
			}

			host = defaultHost;
			port = defaultPort;

			// no break here - fall through
		}
		case 3:
		case 4: {

			if (isPreprovisioned()) {
				return 5;
			}

			// no break here - fall through
		}

		case 5: {

			if (!permissionsRequested) {
				return 6;
			}

			// no break here - fall through
		}
		case 6: {
			permissionsRequested = true;
			String jadUrl = "http";

			if (jadUrl.length() > 0) {
				return 7;
			} else {
				return 99;
			}
		}
		case 7:
		case 8:
		case 99:
		case 10: {
			return 99;
		}
		default:
			return -1;
		}
	}

	/**
	 * Picks the fallback after a cancel or a failed task. Stages 1, 3 and 4 go back to 0, and
	 * stages 7, 8, 10 and 99 return 7. Stages 6 and 9 go to 5 when preprovisioned. Otherwise the
	 * result is stage 0 if defaults exist, else stage 3.
	 */
	private int computeNextStageAfterCheck() {
		switch (stage) {
		case 1:
			return 0;
		case 3:
		case 4:
			return 0;
		case 5:
			break;
		case 7:
		case 8:
		case 10:
		case 99: {
			String jadUrl = "http";

			if (jadUrl.length() > 0) {
				return 7;
			}

			// no break here - fall through
		}
		case 6:
		case 9:
			if (isPreprovisioned()) {
				return 5;
			}
			break;
		default:
			return -1;
		}

		if (defaultHost != null && defaultPort != -1) {
			return 0;
		}
		return 3;
	}

	private static boolean isPreprovisioned() {

		String prov = Config.preprovisioned;
		if (prov != null && "true".equals(prov)) {
			return true;
		}

		return false;
	}

	/**
	 * Submits the phone number for validation along with the given listener, and shows a progress
	 * alert tied to the task's command id.
	 */
	public static void identifyDevice(String phone, ChangeListener wizard) {
		Validation ui = new Validation();

		int commandId = TaskScheduler.submitValidateMsisdn(phone, ui, wizard);
		ScreenBase.showAlert(new Alert("Identifierar enheten...", 256, commandId));
	}

	public final void onTaskFinished(Task task, Result result) {
		Logger.notice("[ProvisioningWizard] taskFinished " + task);
		if (!Result.isSuccess(result)) {
			unsatisfied: {
				if (task.getType() == 32) {

				}
				break unsatisfied;
			}

			// A failed task of type 32 leads to stage 9 after all screens are closed, while other
			// failures take the fallback stage.
			if (task.getType() == 32) {
				ScreenBase.dismissAll();
				stage = 9;
			} else {
				stage = computeNextStageAfterCheck();
			}
		} else {

			// Success starts the account session before the wizard moves to the next stage.
			AccountManager.session().begin();

			stage = computeNextStage();
		}

		showStage();
	}
}
