/*
 * Connects the service layer to the UI through static state: most methods forward to the
 * registered ServiceEventHandler or open screens and alerts. setHandler must run before
 * notifyHandler, notifyHandlerEvents, notifyHandlerStatus, showRetry and showCertificateWarning,
 * which use the handler without a null check.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;

public final class UiFacade {
	public static ServiceEventHandler handler;
	public static ChangeListener wizardHost;

	private static String uiThreadName = null;

	/**
	 * A name is stored only when none is set or it equals the stored one, so a different later
	 * name leaves the first in place.
	 */
	public static void registerUiThreadName(String currentThreadName) {
		boolean alreadyRegistered = UiFacade.uiThreadName != null && !UiFacade.uiThreadName.equals(currentThreadName);

		if (Logger.isLoggingEnabled()) {
			Logger.error("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< UI thread name registered :" + currentThreadName);
			if (!alreadyRegistered) {
				Logger.error("!<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< UI thread name replaced :" + UiFacade.uiThreadName);
			}
		}

		if (!alreadyRegistered) {
			UiFacade.uiThreadName = currentThreadName;
		}
	}

	public static void setHandler(ServiceEventHandler handler) {
		UiFacade.handler = handler;
	}

	public static void setWizardHost(ChangeListener host) {
		UiFacade.wizardHost = host;
	}

	public static void notifyHandler(int cause, String info) {
		handler.showMessage(cause, info);
	}

	/**
	 * Does nothing until a handler has been set.
	 */
	public static void startHandlerThread() {
		if (handler != null) {
			ServiceEventHandler seh = handler;
			new HandlerThread(seh).start();
		}
	}

	/**
	 * Repaints only when the current displayable is a ScreenBase, and services the repaint right
	 * away.
	 */
	public static void repaintCurrent() {
		ServiceEventHandler seh = handler;
		Displayable cur = Z7Socrates.getCurrent();

		if (cur instanceof ScreenBase) {
			((ScreenBase) cur).repaint();
			((ScreenBase) cur).serviceRepaints();
		}
	}

	public static void dispatchCommand(Account account, int commandId) {
		ServiceEventHandler seh = handler;
		// Only this command id opens the account, and all other ids are ignored.
		if (commandId == 0x100) {
			MessageHost.showAccount(account);
		}
	}

	public static void dispatchMessage(Account account, MailRecord mailRecord, DeviceHolder context) {
		ServiceEventHandler seh = handler;
		// Raises an alert only when flag 10 is set and alerts are enabled in Config.
		if (FlagTable.flags[10]
				&& Config.alertsEnabled) {
			Notifier.alert(account, mailRecord, context);
		}
	}

	public static void notifyHandlerEvents(int[] alertTypes) {

		handler.closeAlerts(alertTypes);
	}

	public static void notifyHandlerStatus(Account account, byte state, byte oldStatus) {

		handler.handleEvent(account, state, oldStatus);
	}

	public static void showScreenStack(ObjectSet screens, ObjectSet propLists) {

		ServiceEventHandler seh = handler;

		// shows the connector setup screen on top of the settings screen when one is given
		BaseScreen next;
		next = new SettingsDisplay(propLists);

		if (screens != null && !screens.isEmpty()) {
			BaseScreen setup = new ConnectorSetupScreen((ConnectorSettings) screens.get(0), true);
			setup.previous = next;
			Z7Socrates.show(setup);
		} else {
			Displayable before = Z7Socrates.getCurrent();
			Z7Socrates.show(next);
			// Taking over the replaced settings screen's previous screen makes going back skip
			// that screen instead of returning to it.
			if (before instanceof SettingsDisplay) {
				next.previous = ((SettingsDisplay) before).getPreviousScreen();
			}
		}

		ScreenBase.closeAlerts(new int[] { 256 });
	}

	/**
	 * Builds an alert tagged with a level that reports to both the handler and the given result
	 * listener.
	 */
	public static void showAlert(short level, String title, ResultListener listener) {
		ServiceEventHandler seh = handler;
		final Alert alert = new Alert(title, 32);
		alert.setListener(seh);
		alert.setResultListener(listener);
		alert.level = level;

		ScreenBase.showAlert(alert);
	}

	public static void showRetry(Account account) {
		ServiceEventHandler seh = handler;
		seh.handleEvent(account, (byte) 4, (byte) -1);
	}

	/**
	 * Sets the handler's state before the message appears, makes the handler the message's
	 * listener, and attaches the account to the alert as its payload.
	 */
	public static void showCertificateWarning(Account account) {
		ServiceEventHandler seh = handler;
		seh.handleEvent(account, (byte) 6, (byte) -1);

		seh.state = 3;

		final Alert alert = ScreenBase.showMessage("Servern använder sig av ett självsignerat certifikat för autentisering. Vill du logga in ändå?", 32, seh);
		alert.setPayload(account);
	}

	public static void showCertificateDismissed(Account account) {
		ServiceEventHandler seh = handler;
		MailApp.getInstance().showMainTabs(null, false);
	}
}
