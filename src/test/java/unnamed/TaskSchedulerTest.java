package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Parking tasks for retry and bringing them back per account (no worker thread: the queue only). */
public class TaskSchedulerTest {

    /**
     * Each account gets its own id, so the retries of one can be told apart from the other's.
     */
    private static Account account(int id) {
        Account a = new Account("a" + id);
        a.accountId = id;
        return a;
    }

    @Test
    public void parkedTaskLeavesTheQueueAndReturnsOnlyForItsAccount() {
        TaskScheduler scheduler = new TaskScheduler(null);
        int first = TaskScheduler.submitPendingTx(account(3), null, true, true);
        int second = TaskScheduler.submitPendingTx(account(4), null, true, true);
        Task settings = new Task(17); // a settings sync names no account
        scheduler.submit(settings);
        TaskScheduler.addForRetry(TaskScheduler.getTaskById(first));
        TaskScheduler.addForRetry(TaskScheduler.getTaskById(second));
        TaskScheduler.addForRetry(settings);
        // a parked task is no longer runnable, so the worker cannot pick it again at once
        assertNull(TaskScheduler.getTaskById(first));
        assertNull(TaskScheduler.getTaskById(second));

        // Account 3's task comes back, and so does the settings task, which names no account;
        // account 4's task stays parked.
        scheduler.sendRetries(3);
        assertNotNull(TaskScheduler.getTaskById(first));
        assertNull(TaskScheduler.getTaskById(second));
        // else it would stay parked, and count as a duplicate of every later equal settings sync
        assertNotNull(TaskScheduler.getTaskById(settings.getResultCode()));
        // Asking with account 0 brings back the task still parked for account 4 as well.
        scheduler.sendRetries(0);
        assertNotNull(TaskScheduler.getTaskById(second));
    }

    @Test
    public void submittedTaskIsOfTheAskedType() {
        new TaskScheduler(null);
        int id = TaskScheduler.submitAndGetId(12);
        assertEquals(12, TaskScheduler.getTaskById(id).getType());
    }
}
