package unnamed;

/**
 * Told when a task has finished, with the task's final result.
 */
public interface ChangeListener {
    /**
     * The result may be a failure; the listener checks it, e.g. with Result.isSuccess.
     */
    void onTaskFinished(Task task, Result result);
}
