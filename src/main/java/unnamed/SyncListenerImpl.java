package unnamed;

/**
 * Listener for tasks the UI starts without an own listener: the upgrade search. A found upgrade
 * (response key 1, the client id) is downloaded; otherwise the user is told when asked to be.
 */
final class SyncListenerImpl implements ChangeListener {

    public void onTaskFinished(Task task, Result result) {
        // Only the upgrade search (type 19) is handled here. Other finished tasks are ignored.
        if (task.getType() != 19)
            return;
        UiFacade.notifyHandlerEvents(new int[] { 256 });
        Object data = task.getParam(10007);
        // A missing or non-bag response, or an id that is not a Long, counts as no upgrade found.
        Object clientId = data instanceof ConnectorSettings ? ((ConnectorSettings) data).get(1) : null;
        if (Result.isSuccess(result) && clientId instanceof Long) {
            MailApp.getInstance().updateClient(((Long) clientId).longValue());
        } else if (task.getBoolParam(1, true)) {
            UiFacade.notifyHandler(512, Result.isSuccess(result) ? "Det finns ingen ny version."
                    : "Det gick inte att s\u00f6ka efter uppgraderingar.");
        }
    }
}
