/*
 * Updates the contact search view after a search result by closing two kinds of alert and setting
 * the view's mode.
 */
package unnamed;

public class ActionResultHandler extends ContactSelection {
	public ContactSearchScreen view;

	final void onResult(Result result) {
		if (view != null) {
			if (result.equals(Result.OK) || result.equals(Result.FINISHED)) {
				ScreenBase.closeAlerts(new int[] { 256, 128 });
			}
			// The mode is 0 only for FINISHED with no results, and 1 in every other case that
			// updates the view.
			boolean resultsFound = !result.equals(Result.FINISHED) || !super.results.isEmpty();
			if (result.equals(Result.OK) || result.equals(Result.FINISHED) || !super.results.isEmpty()) {
				view.setMode((byte) (resultsFound ? 1 : 0));
			}
		}
	}
}
