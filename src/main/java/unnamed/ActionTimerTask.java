/*
 * Timer task selected by action code: 2 activates the target Alert and then falls into 1, which
 * starts the UI handler thread; other codes do nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class ActionTimerTask extends TimerTask
{
	private int action;
	private Object target;

	public ActionTimerTask(int action, Object target)
	{
		this.action = action;
		this.target = target;
	}

	public final void run()
	{
		switch (action)
		{
			case 2:
				((Alert) target).setActive(true);
				// falls through
			case 1:
				UiFacade.startHandlerThread();
				break;

			default:
				break;
		}
	}
}
