package unnamed;

/**
 * Identity check of the device (VALIDATE_MSISDN): sends the phone number (or the hardware id)
 * to the relay, which answers whether it knows it. A cancelled check is not sent.
 */
public class Validation {
    private boolean canceled;

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void handle(Task task) {
        String number = task.getStringParam(1);
        // Cancel is checked first, so a cancelled check ends as CANCELED even without a number.
        if (canceled) {
            TaskScheduler.finishWithResult(task, Result.CANCELED);
        } else if (Validator.isEmpty(number)) {
            TaskScheduler.finishWithResult(task, Result.INVALID);
        } else {
            // The task stays open until the relay answers; the token pairs that answer with this
            // task.
            TaskScheduler.setTaskStatus(task, 2);
            TaskScheduler.getConnectionManager().send((byte) 0, task.getToken(), number);
        }
    }
}
