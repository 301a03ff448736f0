/*
 * A single worker thread drains a queue of Task objects ordered by priority, runs each one by its
 * integer type in executeTask, and tracks it by an integer status: 0 new, 1 running, 2 waiting for
 * a response, 3 cancelled, 4 done. Static submit helpers build a Task with numbered parameter
 * slots and a retry mode, then hand it to submit, which skips it when an equal new task is already
 * pending. Network tasks send through the ConnectionManager and stay waiting; send callbacks and
 * deliverCallback later find them by token and close them through finishTask, which marks them
 * done and wakes the worker to remove them. Tasks that cannot run yet are parked in a retry list
 * until sendRetries moves them back. The monitor of the tasks vector guards both lists and every
 * status change, and the static instance must be constructed before any static helper is called,
 * as they all go through it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Schedules Task objects for execution on a worker thread.
 */
public final class TaskScheduler extends Thread implements SendListener {

    /**
     * Indexed by task type, so entry n names the type used in executeTask's case n (for example 33
     * is EXECUTE_RUNNABLE); entry 0 is a placeholder for an invalid type, and the table is read
     * only by executeTask's default branch for its log line.
     */
    public static final String[] TASK_NAMES = {
        "Invalid Task Type!?!?",
        "SUBMIT_PENDING_TRANSACTION",
        "RESOURCE_INFO_REQUEST",
        "CHECK_EMAIL",
        "CALENDAR_PRUNE_OLD_ITEMS",
        "CALENDER_UPDATE_WINDOW", //5
        "SYNC_SEND_PENDING_CHANGES",
        "ATTACHMENT",
        "CONTACT_SEARCH",
        "GET_AVAILABLE_CONNECTORS",
        "LOGIN", //10
        "CONTACT_SEND_ALL",
        "BATCH_DELETE",
        "LOGOUT",
        "PENDING_FAILURE",
        "TIMEOUT", //15
        "ACCOUNT_PROVISIONED",
        "SETTING_SYNC",
        "RESOURCE",
        "CHECK_FOR_UPGRADE",
        "REFRESH_DATA", //20
        "SEND_UPDATE_PROFILE",
        "REGISTER_ENDPOINT",
        "LOOKUP_SERVICE",
        "ADD_ISP_SERVER",
        "SEND_MARKETING_MAIL", //25
        "VALIDATE_URL",
        "ATTACHMENT_DOWNLOAD",
        "ATTACHMENT_UPLOAD",
        "DOWNLOAD_MAIL_BODY",
        "SETTING_DISPLAY",
        "PING_ENDPOINT",
        "VALIDATE_MSISDN",
        "EXECUTE_RUNNABLE",
        "HANDLE_UPGRADE",
        "DISABLE_CONTENT_SERVICE",
        "RENEW_ENCRYPTION_KEYS"
    };
    

    /**
     * Read at the top of each pass of run's loop; shutdown clears it under the queue lock and
     * wakes the worker, so the loop ends after the current task and the wake-up.
     */
    private boolean running = true;
    /**
     * Queue in descending priority order; it also serves as the lock for retryTasks and for every
     * status change, and it keeps done and cancelled tasks until the worker's next scan removes
     * them.
     */
    private final Vector tasks;
    /**
     * Tasks parked by addForRetry with status 0; the worker never scans this list, so they only
     * run after sendRetries moves them into the queue.
     */
    private final Vector retryTasks;
    /**
     * Set by the constructor; every static helper dereferences it, so calling one before a
     * scheduler exists throws a NullPointerException.
     */
    private static TaskScheduler instance;
    private ConnectionManager connectionManager;
    

    /**
     * Registers this object as the shared instance before the lists exist; the thread is not
     * started here, so queued tasks only run once the caller invokes start().
     */
    protected TaskScheduler(ConnectionManager connectionManager) {
        instance = this;
        tasks = new Vector();
        retryTasks = new Vector();
        this.connectionManager = connectionManager;
    } 

    public static TaskScheduler getInstance() {
        return instance;
    }
    
    public final void submit(Task task) {
        // Resetting to 0 first makes a task object that already finished runnable again when it is
        // submitted a second time.
        setTaskStatus(task, 0);
        Logger.warn("Submitting " + task);
        int priority = task.getPriority();
        // Declared outside the loop because its final value is the insert position; when no queued
        // task has a lower priority it ends equal to the size and the task is appended.
        int i = 0;
        synchronized(tasks) {
            // Both the same object and an equal new task (see hasDuplicate) keep the submission
            // out; the notify below still runs either way.
            if (!tasks.contains(task) && !isDuplicate(task)) {
                int cs = tasks.size();
                for (; i < cs; i++) {
                    Object elementAt = tasks.elementAt(i);
                    if (!(elementAt instanceof Task)) {
                        Logger.debug("WTF");
                    }
                    // The strict comparison keeps first-in first-out order among equal priorities:
                    // with queued priorities [5, 5, 3], a new 5 stops at index 2 and lands after
                    // both fives, while a new 7 stops at index 0.
                    if(((Task)elementAt).getPriority() < priority) {
                        break;
                    }
                }
                tasks.insertElementAt(task, i);
                // The logged position is one-based, so the head of the queue prints as position 1.
                Logger.info("[Scheduler] Queued " + task + ", position= " + (i + 1) 
                        + " of " + tasks.size());
            }
            // Wakes the worker if it is waiting in run for a runnable task.
            tasks.notifyAll();
        }
    }

    /**
     * A task already executing finishes first; tasks still queued are neither run nor given a
     * result.
     */
    public final void shutdown() {
        synchronized (tasks) {
            running = false;
            tasks.notifyAll();
        }
    } 

    public static void onPacketAck(Object sessionId, PacketHeader header, 
            boolean status, byte reason) {
        // Static relay for acknowledgements: the header supplies the account, and the shared
        // connection manager sends the status and reason for the session.
        instance.connectionManager.send(header.getAccount(), 
                sessionId, status, reason);        
    }
    
    public static void onPacketResponse(Object response, PacketHeader header) {
        // Forwards a response to the header's account and session key through the same shared
        // connection manager.
        instance.connectionManager.send(header.getAccount(), 
                header.getSessionKey(), response);
    }
    
    public static ConnectionManager getConnectionManager(){
        return instance.connectionManager;
    }
    
    public static void setTaskStatus(Task task, int status) {
        // Taking the queue lock means a status change never interleaves with the worker's scan or
        // with a duplicate check, which both read statuses under that lock.
        synchronized(instance.tasks) {
            task.setStatus(status);
        }
    }

    /**
     * Each pass picks the first new task under the lock, marking it running in the same locked
     * step, then executes it outside the lock so submitters and callbacks are not blocked while it
     * runs; afterwards it decides, again under the lock, whether to close the task now.
     */
    public final void run() {
        while (running) {
            Task task = null;
            synchronized(tasks) {
               //find next runable task
                for (int i = 0; task == null && i < tasks.size(); i++) {
                    Object elementAt = tasks.elementAt(i);
                    if (!(elementAt instanceof Task)) {
                        Logger.debug("[ST] Task is not and SDTask? " + elementAt);
                    }
                    task = (Task) elementAt;
                    Logger.warn("[ST] Queue index:" + i + " " + task);
                    switch (task.getStatus()) {
                        case 0: // new
                            // Marking it running before the lock is released stops the next scan
                            // from picking the same task again.
                            setTaskStatus(task, 1);
                            break;  //SDTask found
                        case 1: // running
                            // A running task found at the head is skipped rather than run twice;
                            // scanning goes on to later tasks.
                            Logger.info("[ST] SDTask Status ERROR" + task +
                                    " is running already. " + "Make sure " + 
                                    "it updates its status proerply");
                            task = null;
                            break;
                        // A cancelled task receives Result.NOTHING and then falls through to be
                        // removed exactly like a done one.
                        case 3: // cancelled
                            task.setFinalResult(Result.NOTHING);
                        case 4: // done
                            Logger.notice("[ST] REMOVING " + task);
                            // Stepping the index back keeps the element that shifts into this slot
                            // from being skipped: with [done A, new B], A is removed at index 0,
                            // the index becomes -1, the loop increments it to 0 and B is found
                            // there.
                            tasks.removeElementAt(i--);
                        // Done, cancelled and waiting tasks all end here with no task held, so the
                        // scan continues.
                        case 2: // waiting for response
                            task = null;
                            continue;
                        default:
                            // A status outside 0 to 4 leaves the task held, so it is executed
                            // without being marked running.
                            break;
                    }
                } //for
                if(task == null) {
                    try {
                        Logger.notice("[ST] Sleeping until notified");
                        // Waiting releases the lock until submit, shutdown, cancelTask,
                        // sendRetries or finishTask notifies; the continue then rechecks the
                        // running flag and rescans from the head. An interrupt is treated like a
                        // wake-up.
                        tasks.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }
            try {
                Logger.info("[ST] Executing SDTask " + task);
                executeTask(task);
                synchronized(tasks) {
                    int status = task.getStatus();
                    Logger.info("[ST] SDTask " + task + " executed, " + 
                            ((status == 2) ? 
                            "and waiting for response" : "and will be removed"));
                    // A task left waiting (2) is finished later by a response or send callback. A
                    // done one (4) is already finished. One parked for retry stays new (0) in the
                    // retry list until sendRetries. Anything else is closed now.
                    switch(status) {
                    case 2:
                    case 4:
                        break;
                    default:
                        // addForRetry resets the status to 0 and moves the task into the retry
                        // list, so a task parked during execution must not be finished here.
                        if (isRetryQueued(task)) {
                            break;
                        }
                        // With a listener, finishTask is called directly and needs a result or
                        // error already set on the task; if neither is set it throws
                        // IllegalArgumentException, which the Throwable handler below turns into
                        // an error finish. Without a listener the task is simply finished with
                        // Result.OK.
                        Object callback = task.getListener();
                        if (callback != null) {
                            finishTask(task);
                        } else {
                            finishWithResult(task, Result.OK); 
                        }
                        break;
                    }
                }
            } catch (OutOfMemoryError e) {
                // The task is finished with the wrapped error and the UI handler receives code
                // 4096 with a user-facing message, so the worker keeps running after the error.
                Logger.debug("[ST} OOM running " + task);
                finishWithError(task, ServiceException.wrap(e));
                UiFacade.notifyHandler(
                        4096,
                        "Det finns inte tillräckligt med ledigt minne. " + 
                        "Frigör minne om du vill fortsätta");
            } catch (Throwable e) {
                // Catches failures of the task itself and of the closing step above;
                // finishWithError does nothing when the task already reached status 4.
                Logger.trace("[ST] EXCEPTION running " + task, e);
                finishWithError(task, ServiceException.wrap(e));
            }
        } //while
        Logger.info("[ST] Worker thread shutdown.");
    }

    public final Task findTask(Object token) {
        // Searches only the main queue, so a task parked in the retry list cannot be found by a
        // callback until sendRetries moves it back; tokens are compared with equals, so an Integer
        // token matches by value.
        Logger.notice("Getting task " + token);
        synchronized(tasks) {
            for (Enumeration en = tasks.elements(); en.hasMoreElements();) {
                Task task = (Task) en.nextElement();
                if(task.getToken().equals(token)) {
                    Logger.notice("Task gotten " + task);
                    return task;
                }
            }
        }
        Logger.notice("Couldn't find task from async resp");
        return null;
    }

    /**
     * Adds the passed SDTask to the list of SDTasks to retry.
     *
     * @param task SDTask to retry
     */
    public static void addForRetry(Task task) {
        // Resets the status to 0 so the task is picked up as new once sendRetries returns it to
        // the queue.
        Logger.notice("[Scheduler] Adding for retry " + task);
        setTaskStatus(task, 0);
        synchronized(instance.tasks) {
            // Adding to the retry list and removing from the queue happen in one locked step, so
            // the worker never sees the task in both places.
            if (!instance.retryTasks.contains(task) && !isDuplicate(task)) {
                instance.retryTasks.addElement(task);
                instance.tasks.removeElement(task);
            }
        }
    }

    /**
     * Checks if passed SDTask is already registered for retry.
     */
    private boolean isRetryQueued(Task task) {
        // Callers in run and executeTask use this to tell a task parked during its own execution
        // from one that should be finished.
        return retryTasks.contains(task);
    }

    /**
     * Checks if an equal task is already pending in the retry list or the queue.
     */
    private static boolean isDuplicate(Task task) {
        boolean hasDuplicate = false;
        // The lock is reentrant, so this is also called from submit and addForRetry while they
        // already hold it.
        synchronized(instance.tasks) {
            hasDuplicate = hasDuplicate(instance.retryTasks, task) || 
                hasDuplicate(instance.tasks, task);   
        }
        return hasDuplicate;
    }
        
    /**
     * A queued task counts as a duplicate when it is another object of the same type, still new
     * (status 0), and for every slot the new task lists below 10000 the queued value is either
     * null or equal to the new task's value. For example two CHECK_EMAIL tasks for the same
     * account in slot 1 match, while different accounts do not; a queued task whose slot 1 is null
     * matches whatever the new task holds there.
     */
    private static boolean hasDuplicate(Vector tasks, Task task) {
        if(tasks == null || task == null) {
            return false;
        }

        for (Enumeration taskEnum = tasks.elements(); taskEnum.hasMoreElements();) {
            try {
                Task t = (Task) taskEnum.nextElement();
                // Running, waiting, cancelled or done tasks never block a new submission, only
                // another new one.
                if(t == task || t.getType() != task.getType() || 
                        t.getStatus() != 0) {
                    continue;
                }

                //for each task ID, if parameters of both tasks are the same
                //they are treated as one
                int[] ids = task.getParamSlots();
                boolean duplicate = true;
                for(int i = 0, cs = ids.length; i < cs; ++i) {
                    int id = ids[i];
                    // ids from 10000 up are not compared
                    if (id >= 10000) {
                        continue;
                    }

                    Object tParam = t.getParam(id);
                    Object param = task.getParam(id);
                    if((tParam != null && !(param != null && 
                            param.equals(tParam))) || 
                            (param == null && tParam != null)) {
                        duplicate = false;
                        break;
                    }
                }
                if(duplicate) {
                    return true;
                }
            } catch (ClassCastException e) {
                // An element that is not a Task is skipped instead of aborting the whole check.
                Logger.debug("Non-SDTask object in queue");
            }
        }
        return false;
    }

    /**
     * Moves the SDTasks waiting for retry back to the task queue.
     *
     * @param accountId account ID to send retries for
     *        (0 for all; a task of no account, a settings sync, goes back with any account's)
     */ 
    public final void sendRetries(int accountId) {
        Logger.notice("[Scheduler] Sending retries for account " + accountId);
        // The count ends as the number of tasks still parked, which is what the last log line
        // reports.
        int count = 0;
        synchronized(tasks) {
            count = retryTasks.size();

            for (int i = 0; i < count; i++) {
                Task task = ((Task) retryTasks.elementAt(i));
                Object account = task.getParam(1);
                // Example with retries [A of account 2, B of account 3] and accountId 3: A stays,
                // B moves, and the log reports 1 retry pending.
                if(accountId == 0 || !(account instanceof Account) || ((Account) account).accountId == accountId) {
                    // Stepping the index back and shrinking the count keep the loop on the element
                    // that shifted into this slot.
                    retryTasks.removeElementAt(i--);
                    count--;
                    // Returned tasks are appended at the tail rather than placed by priority; they
                    // keep status 0, so the worker runs them.
                    tasks.addElement(task);
                }
            } // for
            tasks.notifyAll();
        }
        Logger.warn("[Scheduler] " + count + " retries pending");
    }
            
    public static void lockTaskStore() {
        synchronized("TASK_STORE_NAME") {
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //             TASK SUBMISSION HELPER FUNCTIONS BELOW
    ///////////////////////////////////////////////////////////////////////////
    public static int submitAndGetId(int taskType) {
        // Every helper returns the task's result code read right after submitting it, without
        // waiting for the task to run.
        Task task = new Task(taskType);
        instance.submit(task);
        return task.getResultCode();
    }
    
    /** Cancels the task of the id (see cancelTask): its callers call it to cancel a search, a setup or a download. */
    public static Task cancelTaskById(int taskId){
        // Static entry point that goes through the shared instance.
        return instance.cancelTask(taskId);
    }

    private Task cancelTask(int taskId) {
        // An unknown id gives null and nothing changes.
        Task task = getTaskById(taskId);
        if(task != null){
            // Status 3 makes the worker give the task Result.NOTHING and remove it; the ATTACHMENT
            // and DOWNLOAD_MAIL_BODY cases check for 3 so a cancel during their work is not
            // overwritten with waiting.
            setTaskStatus(task, 3);        
            switch (task.getType()) {
                case 32: // VALIDATE_MSISDN
                    Validation v = (Validation) task.getParam(2);
                    if(v != null) {
                        Logger.warn("Canceling validation");
                        // A validation in progress also gets its own cancel flag, as its handling
                        // runs outside the scheduler's status checks.
                        v.setCanceled(true);
                    }
                    break;
            }
            synchronized(tasks) {
                // Wakes the worker so it removes the cancelled task without waiting for another
                // submission.
                tasks.notifyAll();
            }
        }
        return task;
    }
    
    public static Task submitSettingSync(Vector settings, boolean useRetryLogic, int retries) {
        // Settings go in slot 1; retry mode 2 makes executeTask force a connection attempt, mode 1
        // a normal one.
        Task task = new Task(17);
        task.setParam(1, settings);
        task.setTimeout(100);
        task.setRetryMode(useRetryLogic ? 2 : 1);
        instance.submit(task);
        // The pending transaction log is flushed after queuing; the same step follows several
        // other submissions.
        PendingTxLog.flush(null, false);
        return task;
    }
    
    public static int submitRefreshData(Account account, ChangeListener listener) {
        Task task = new Task(20);
        // Negative slot numbers are below 10000, so the account here still takes part in duplicate
        // checks.
        task.setParam(-1, account);
        task.setListener(listener);
        task.setRetryMode(2);        
        instance.submit(task);
        return task.getResultCode();
    }
    
    public static int submitDisableService(Account account, Account primary,
            short service) {
        // Stores setting 14 with both account ids before the task is queued, so it is written even
        // if the task never runs.
        AccountManager.getInstance().setSetting(14, new int[] { account.accountId, 
                primary.accountId });
        
        Task task = new Task(35);
        task.setParam(-1, account);
        // Stored as a Short because executeTask's case 35 casts slot -2 back to Short.
        task.setParam(-2, new Short((short) 
                service));
        task.setRetryMode(1);        
        instance.submit(task);
        return task.getResultCode();
    }
    
    public static int submitUpdateProfile(Account account) {
        // Slot 1 may hold null; executeTask's case 21 then sends with account id 0 and no address.
        Task task = new Task(21);
        task.setParam(1, account);
        task.setRetryMode(1);
        instance.submit(task);
        return task.getResultCode();                
    }
    
    public static int submitMarketingMail(String email) {
        Task task = new Task(25);
        task.setParam(1, email);
        // The connection manager is set as the listener, so run finishes the task through
        // finishTask once it is no longer waiting.
        task.setListener(TaskScheduler.getConnectionManager());
        task.setRetryMode(2);
        Logger.notice("Submitting marketing mail to " + email + " " + task);
        instance.submit(task);
        return task.getResultCode();
    }
    
    /**
     * Submits a task requesting the available connectors.
     * @return
     */
    public static int submitGetConnectors() {
        // A profile update with no account is queued ahead of the connectors request.
        submitUpdateProfile(null);
        
        //Request available connectors.
        Task task = new Task(9);
        task.setRetryMode(2);
        task.setListener(getConnectionManager());
        instance.submit(task);
        return task.getResultCode();
    }
    
    public static int submitRegisterEndpoint(ConnectorSettings info) {
        // Retry mode 2 forces a connection attempt; the connection manager is the listener, as for
        // the other endpoint requests.
        Task task = new Task(22);
        task.setParam(1, info);
        task.setRetryMode(2);
        task.setListener(TaskScheduler.getConnectionManager());
        instance.submit(task);
        return task.getResultCode();        
    }
    
    /**
     * Submits a Task to renew an account's encryption keys.
     * 
     * @param account             The account to renew the encryption keys for.
     * @param changeListener
     * @return
     */
    public static int submitRenewKeys(Account account, ChangeListener changeListener) {
        Task sdTask = new Task(36);        
        sdTask.setParam(1, account);
        sdTask.setRetryMode(2);
        // The listener is optional; without one the task stays without a listener.
        if(changeListener != null) {
            sdTask.setListener(changeListener);
        }
        instance.submit(sdTask);        
        return sdTask.getResultCode();
    }
    
    public static int submitLookupService(ConnectorSettings info) {
        // The settings bundle in slot 1 provides the discriminator, a short and a string for the
        // lookup in executeTask's case 23.
        Task task = new Task(23);
        task.setParam(1, info);
        task.setRetryMode(2);
        task.setListener(TaskScheduler.getConnectionManager());
        instance.submit(task);
        return task.getResultCode();        
    }

    public static int submitValidateUrl(ConnectorSettings info) {
        // executeTask's case 26 reads key 24 of this bundle as the string to request.
        Task task = new Task(26);
        task.setParam(1, info);
        task.setRetryMode(2);
        task.setListener(TaskScheduler.getConnectionManager());
        instance.submit(task);
        return task.getResultCode();        
    }           
        
    public static int submitLogin(Account account) {
        // An Account in slot 1 selects the account form of the login in executeTask's case 10; any
        // other slot value is read as a settings bundle.
        Task task = new Task(10);
        task.setParam(1, account);
        task.setRetryMode(2);
        task.setListener(TaskScheduler.getConnectionManager());
        instance.submit(task);
        return task.getResultCode();
    }
    
    /** Queues a SYNC_SEND_PENDING_CHANGES run for the gateway; with retry it waits for the account to be back. */
    public static void submitSendChanges(Account account, DataGateway gateway, boolean retry) {
        // Slot 2 carries the gateway whose content id selects the account's handler in
        // executeTask's case 6.
        Task task = new Task(6);
        task.setParam(1, account);
        task.setParam(2, gateway);
        task.setRetryMode(1);
        if (retry) {
            // A retried task is parked without running and returns to the queue only when
            // sendRetries runs for its account or for all accounts.
            addForRetry(task);
        } else {
            instance.submit(task);
        }
    }

    public static int submitLogout(Account account) {
        // executeTask stores the send result as the task's result, so run can finish it through
        // its listener.
        Task task = new Task(13);
        task.setParam(1, account);
        task.setRetryMode(2);
        task.setListener(TaskScheduler.getConnectionManager());
        instance.submit(task);
        return task.getResultCode();
    }
    
    public static boolean isUpgradeCheckRunning() {
        // Counts any queued CHECK_FOR_UPGRADE task whatever its status, including a done one the
        // worker has not removed yet.
        return instance.hasTaskType(19);
    }
    
    public static int submitUpgradeCheck(boolean showCheckMsg, 
            boolean showUpgrade, ChangeListener l) {
        Logger.notice("submitUpgradeCheck l:" + 
                ((l != null)? l.getClass().getName() : "null"));
        Task task = new Task(19);
        // Slot 2 is read back in checkUpgrade with a default of true; slot 1 is stored alongside
        // it.
        task.setParam(1, 
                Validator.toBooleanObject(showCheckMsg));
        task.setParam(2, Validator.toBooleanObject(showUpgrade));
        task.setListener(l);
        task.setRetryMode(2);
        instance.submit(task);
        return task.getResultCode();
    }
    
    public static int submitCheckForUpdates(Account account, ChangeListener l) {
        Logger.notice("submitCheckForUpdates " + "l:" + l);
        // Type 3 is the CHECK_EMAIL case of executeTask.
        Task task = new Task(3);
        task.setParam(1, account);
        task.setListener(l);
        task.setRetryMode(2);
        instance.submit(task);
        PendingTxLog.flush(null, false);
        return task.getResultCode();
    }
    
    public static int submitMailBodyDownload(
            OutputStream stream, Account account, 
            MailRecord mail, DeviceHolder device, 
            int chunkSize, int subChunkSize, ChangeListener l) {
        // Slots 1 to 6 hold the account, mail, device, chunk size, sub-chunk size and output
        // stream in that order.
        Task task = new Task(29);
        task.setParam(1, account);        
        task.setParam(2, mail);
        task.setParam(3, device);
        task.setParam(4, new Integer(chunkSize));
        task.setParam(5, new Integer(subChunkSize));
        task.setParam(6, stream);
        
        task.setListener(l);
        task.setRetryMode(2);
        instance.submit(task);
        PendingTxLog.flush(null, false);
        return task.getResultCode();
    } 
    
    /**
     * Submits an attachment download Task.
     * 
     * @param transfer                      The chunk transfer object.
     * @param loginAccount                  The account.
     * @param stream                        The stream for the data.
     * @param uid                           The uid of the attachment.
     * @param size                          The size of the data to download. 
     * @param changeListener
     * @return
     */
    public static int submitAttachmentDownload(
            ChunkTransfer transfer, Account loginAccount,  
            OutputStream stream, int offset, int uid, int size,
            ChangeListener changeListener) {
        

        // Slot 4 is the offset and slot 5 the size, read back in executeTask with defaults of 0
        // and 32768; slot 8 is the transfer and slot 11 the uid.
        Task task = new Task(27);
        task.setParam(1, loginAccount);
        task.setParam(8, transfer);
        task.setParam(4, new Integer(offset));
        task.setParam(5, new Integer(size));
        task.setParam(6, stream);
        task.setParam(11, new Integer(uid));
       
        task.setListener(changeListener);        
        task.setRetryMode(2);
        instance.submit(task);
        PendingTxLog.flush(null, false);
        return task.getResultCode();
    }

    /**
     * Submits an attachment upload Task.
     * 
     * @param transfer
     * @param loginAccount
     * @param totalSize
     * @param inputStream
     * @param uid
     * @param offset
     * @param size
     * @param changeListener
     * @return
     */
    public static int submitAttachmentUpload(ChunkTransfer transfer, Account loginAccount, 
            int totalSize, InputStream inputStream, int uid, int offset, int size,
            ChangeListener changeListener) {

        // Uses the same layout as the download plus slot 9 for the total size, read back with a
        // default of 0.
        Task task = new Task(28);
        task.setParam(1, loginAccount);
        task.setParam(8, transfer);
        task.setParam(4, new Integer(offset));
        task.setParam(5, new Integer(size));
        task.setParam(6, inputStream);
        task.setParam(9, new Integer(totalSize));
        task.setParam(11, new Integer(uid));
                
        task.setListener(changeListener);
        task.setRetryMode(2);
        instance.submit(task);
        return task.getResultCode();
    }     

    /**
     * Submits a search query task.
     * 
     * @param account                 The account.
     * @param query                 The search query string.
     * @return
     */
    public static int submitContactSearch(Account account, String query, ChangeListener listener) {
        // The query goes in slot 2 and is placed in the search bundle built in executeTask's case
        // 8.
        Task task = new Task(8);
        task.setParam(1, account);
        task.setListener(listener);
        task.setParam(2, query);
        task.setRetryMode(2);
        instance.submit(task);
        return task.getResultCode();
    }    
    
    /**
     * Submits a BATCH_DELETE Task.
     * 
     * @param account             The associated account.
     * @param uids                A vector of Integer(uid). 
     * @param changeListener
     * @return
     */
    public static int submitBatchDelete(Account account, short service, 
        Vector uids, ChangeListener changeListener){
            
        // Slot 2 must hold a Short and slot 3 a Vector, as executeTask's case 12 casts them back
        // to these types.
        Task task = new Task(12);
        task.setParam(1, account);
        task.setParam(2, 
                new Short(service));
        task.setParam(3, uids);
        task.setRetryMode(1);
        task.setListener(changeListener);        
        instance.submit(task);        
        return task.getResultCode();
    }   
    
    public static int submitValidateMsisdn(String phoneNumber, 
            Validation validation, ChangeListener changeListener) {        
        // A null phone number leaves slot 1 empty; slot 2's validation object is what cancelTask
        // flags and what executeTask's case 32 runs.
        Task task = new Task(32);
        if(phoneNumber != null) {
            task.setParam(1, phoneNumber);
        }
        task.setParam(2, validation);
        task.setListener(changeListener);
        task.setRetryMode(2);
        instance.submit(task);
        return task.getResultCode();
    }    
    
    /**
     * Submits a PENDING_TX Task for execution. 
     * 
     * @param account             The account to construct the Task for.
     * @param changeListener
     * @param processAll          Also process entries that are not LP actions.
     * @param useRetryLogic
     * @return
     */
    public static int submitPendingTx(final Account account, final ChangeListener changeListener, 
            boolean processAll, boolean useRetryLogic) {
                
        // Slot 2 is set only for processAll, and executeTask compares it by identity with
        // BoolValues.TRUE, so another true Boolean would not count.
        Task task = new Task(1);
        task.setParam(1, account);

        if(processAll) {
            task.setParam(2, BoolValues.TRUE);
        }
        
        // Mode 2 forces a connection attempt in executeTask; mode 1 tries a normal one.
        task.setRetryMode(useRetryLogic ? 2 : 1);
        if(changeListener != null) {
            task.setListener(changeListener);
        }
        instance.submit(task);
        return task.getResultCode();
    }
    
    /**
     * Submits a pending transaction task for each account that is not offline.
     * 
     * @param changeListener       The listener that will get events for this task.
     * @param doRetry
     * @return
     */
    public static int[] submitRefreshAll(
            final ChangeListener changeListener, 
            final boolean doRetry) {
        
        Settings accountCfg = AccountManager.getSettings();
        ObjectSet accounts = accountCfg.accounts.getAccounts();                
        // Sized for every account, so entries of accounts with status 4 stay 0 and keep their
        // index.
        final int[] results = new int[accounts.size()];
        
        for (int i = 0; i < accounts.size(); i++) {                
            Account account = ((Account) accounts.get(i));
            if(account.accountStatus != 4) {
                results[i] = submitPendingTx(account, changeListener, true, doRetry);
            }
        }
        return results;
    }
    
    public static void submitRunnable(final Runnable runnable, final String name) {
        Task task = new Task(33);
        task.setParam(1, runnable);
        task.setParam(2, name);
        // Mode 0 skips the connection attempt, so the runnable runs whatever the connection state.
        task.setRetryMode(0);
        instance.submit(task);
    }
    
    public static void submitHandleUpgrade() {
        Task task = new Task(34);
        // executeTask's case 34 queues a REFRESH_DATA task for every account while it runs.
        task.setRetryMode(2);
        instance.submit(task);
    }
        
    private static boolean connectIfNeeded(boolean always) {
        boolean connected;
        try {
            // An IOException counts as not connected rather than failing the task.
            connected = AccountManager.getConnectionAdapter().connect(always);
        } catch (IOException e) {
            Logger.debug("Connection error", e);
            connected = false;
        }
        return connected;
    }

    /**
     * A chunk request made while the account has no login on the open connection (a new connection queues the login
     * behind the running task) waits, parked on the account, for the login's finish to hand it on.
     */
    private static boolean waitsForLogin(Task task) {
        Account account = (Account) task.getParam(1);
        // Connection state 1 counts as logged in and lets the request go ahead at once.
        if (account.connectionState == 1) {
            return false;
        }
        setTaskStatus(task, 2);
        // The account holds one pending request; a later parked task replaces this one.
        account.pendingRequest = task;
        return true;
    }

    private void executeTask(final Task task) {
        // The connection step runs first, then the task's type selects a case; each case either
        // sets a result, leaves the task waiting (2), or parks it for retry, and run decides the
        // rest from the status left behind.
        Logger.notice("[ST] RUNNING TASK " + task);
        
        boolean connected = AccountManager.getConnectionAdapter().isConnected();
        
        final int retryMode = task.getRetryMode();
        // Mode 0 keeps the current connection state; mode 1 calls connect with false and mode 2
        // with true.
        if (retryMode != 0) {
            connected = connectIfNeeded(retryMode == 2);
        }
        
        // Tasks that do not require a connection still run while offline, and their cases check
        // the flag themselves where needed.
        if (!connected && task.requiresConnection()) {            
            Logger.info("[ST] Task " + task + " failed, no connection available");
            finishWithResult(task, Result.NO_CONNECTION);
            return;
        }
        
        Object result = null;
        switch (task.getType()) {
            // Handles up to 10 non-null pending log entries under SyncDataStore.lock. An entry's
            // first byte carries an action class in its high four bits and an operation in its low
            // four (0 delete, 1 add, 2 update): 0x12 is class 1, update, while 0x01 is class 0,
            // add.
            case 1: { // SUBMIT_PENDING_TRANSACTION
                Account account = (Account) task.getParam(1);
                SyncDataStore ds = account.getDataStores();
                boolean uiNotify = task.getParam(2) == BoolValues.TRUE;
                try {
                    synchronized(SyncDataStore.lock) {
                        if (account.accountStatus == 4) {
                            Logger.debug("[ST] No connection while trying to " + 
                                    "send Pending TXs. Adding to retriables");
                            // Parking returns early; the finally block below then skips finishing
                            // because the task is in the retry list.
                            addForRetry(task);
                            return;
                        }
                        Logger.warn("[ST] Getting PENDING_TX_STORE data");
                        byte[] txBytes = null;
                        int lastId = 0;
                        // One-element holder through which readEntries returns the entry ids that
                        // match the entries by index.
                        final int[][] data = new int[1][];
                        byte[][] txs = PendingTxLog.readEntries(account, data);
                        int processed = 0;
                        for (int i = 0; processed < 10 && i < data[0].length; i++) {
                            try {
                                txBytes = txs[i];
                                // A null entry is skipped without counting toward the 10 and
                                // without reaching the removal at the end of the loop body.
                                if (txBytes == null) {
                                    continue;
                                }    
                                processed++;
                                ByteArrayInputStream bais = new ByteArrayInputStream(txBytes);
                                DataInputStream dis = new DataInputStream(bais);
                                byte transactionType = dis.readByte();
                                byte actionClass = (byte) (transactionType >> 4);
                                lastId = data[0][i];
                                // A class 0 entry switches UI notification on for the rest of this
                                // run.
                                if (actionClass == 0) {
                                    Logger.warn("[ST] Start to process LP action");
                                    uiNotify = true;
                                } else {
                                    if (!uiNotify) {
                                        txs = null;
                                        // Without UI notification the run stops at the first entry
                                        // of another class, before that entry's removal, so it
                                        // stays in the log; the finally block then leaves
                                        // finishing to run.
                                        return;
                                    }
                                }
                                    
                                switch (transactionType & 0x0F) {
                                    case 0: { // delete
                                        Logger.warn("[ST] Delete pend");
                                        PendingChange item = (PendingChange) StreamCodec.readObject(dis);
                                        ds.applyItemDelete(item);                                        
                                        ItemKey itemKey = item.getKey();
                                        final short service = itemKey.storeId;
                                        
                                        FolderKey syncKey = null;
                                        // Only the mail service (256) deletes inside a folder key
                                        // built from the item's sequence; other services pass a
                                        // null key.
                                        if (service == 256) {
                                            syncKey = new FolderKey(item.getSequence());
                                        }
                                        
                                        AbstractSyncMapStore dataStore = ds.getDataStore(service);
                                        if (dataStore != null) {                                            
                                            dataStore.deleteItem(syncKey, itemKey);
                                            dataStore.deleteMapItem(item.getRevision());
                                        }
                                        break;
                                    }
                                    case 1: { // add
                                        Logger.warn("[ST] Add pend");
                                        Object obj = StreamCodec.readObject(dis);
                                        Logger.warn(" *** " + obj);
                                        // Two encodings exist: an older one holding a SyncEntry
                                        // object, and a newer one where an Integer is followed by
                                        // a folder key, a service key and a change value.
                                        if (obj instanceof SyncEntry) {
                                            Logger.warn("[ST] Calling old itemAdded");
                                            ds.handleItemAdded((SyncEntry) obj);
                                        } else 
                                        if (obj instanceof Integer) {
                                            Logger.warn("[ST] Calling new itemAdded");
                                            FolderKey syncKey = new FolderKey();
                                            syncKey.deserialize(dis);
                                            
                                            //read service key
                                            ItemKey serviceKey = 
                                                (ItemKey) StreamCodec.readObject(dis);
                                            
                                            //create corresponding change key
                                            final short service = serviceKey.storeId;
                                            ItemValue changeKey = null;
                                            // The change value's type follows the service: 256
                                            // reads a property change and 257 a timestamp; other
                                            // services are logged and skipped.
                                            switch(service) {
                                                case 256:
                                                    changeKey = new PropertyChange();
                                                    break;
                                                case 257:
                                                    changeKey = new TimeStamp(-1L);
                                                    break;
                                                default:                                
                                                    break;
                                            }
                                            
                                            if(changeKey != null) {
                                                changeKey.readFrom(dis);
                                                ds.notifyItemUpdate(syncKey, serviceKey, changeKey);
                                            } else {
                                                Logger.debug("[ST] Failed to create changekey for content " + service);
                                            }
                                        } else {
                                            Logger.debug("[ST] Unrecognized data for adding " + 
                                                    "in PENDING_TX_STORE: " + obj.getClass().getName());
                                        }
                                        
                                        break;
                                    }
                                    case 2: { // update
                                        Logger.warn("[ST] Update pend");
                                        ItemValue changeKey = null;
                                        PendingChange pc = null;
                                        // Exactly 9 bytes left after the type byte marks the
                                        // compact mail flag form: a 4-byte uid, a 4-byte folder id
                                        // and a 1-byte read flag make 4 + 4 + 1 = 9. Anything else
                                        // holds a service short, a pending change and its change
                                        // value.
                                        if (dis.available() == 9) {
                                            int uid = dis.readInt();
                                            int folderId = dis.readInt();
                                            boolean read = dis.readByte() > 0;
                                            MailRecord mr = new MailRecord((short) folderId);
                                            mr.uid = (short) uid;
                                            mr.unread = !read;
                                            
                                            changeKey = new PropertyChange();      
                                            
                                            pc = ((MailDataStore) ds.getDataStore(256)).
                                                    getSyncItem(mr);
                                        } else {
                                            short service = dis.readShort(); 
                                            pc =
                                                (PendingChange) StreamCodec.readObject(dis);
                                            switch (service) {
                                                case 256:
                                                    changeKey = new PropertyChange();
                                                    break;
                                                case 257:
                                                    changeKey = new TimeStamp(-1L);
                                                    break;                                                
                                            }
                                            if (changeKey != null) {
                                                changeKey.readFrom(dis);                                    
                                            }                                            
                                        }
                                        ds.handleItemChanged(pc, changeKey);
                                        break;
                                    }
                                } //switch
                                Validator.closeQuietly(dis);
                                Validator.closeQuietly(bais);
                                Thread.yield();
                            } catch (Exception e) {
                                Logger.debug("[ST] PENDING_TX_STORE, marking " +
                                        "offending entry for deletion", e);
                            }
                            // Each handled entry is removed from the log by its id once processing
                            // is done.
                            PendingTxLog.remove(account, lastId);
                        } //for
                    }
                } 
                finally {
                    // The task is finished here only when UI notification was on and it was not
                    // parked for retry.
                    if(!isRetryQueued(task) && uiNotify) {
                        finishTask(task);
                    }
                }
                break;
            }

            case 3: { // CHECK_EMAIL
                // With no account, no services or an empty service set, the case ends without a
                // result and run closes the task.
                Account account = (Account) task.getParam(1);
                if(account != null) {
                    ConnectorSettings services = account.getServices();
                    if(services == null) {
                        break;
                    }
                    final int servicesCount = services.size();
                    if (servicesCount <= 0) {
                        break;
                    }
                    // An account with status 4 gets the task as its pending request, left waiting,
                    // and the UI is told and offered a retry.
                    if (account.accountStatus == 4) {                        
                        setTaskStatus(task, 2);
                        account.pendingRequest = task;
                        UiFacade.notifyHandlerEvents(
                                new int[] { 256, 128 });
                        UiFacade.showRetry(account);
                        break;
                    }

                    boolean realError = false;
                    // The sync guard brackets all the service requests; the finally block ends it.
                    SyncGuard.begin(account);
                    try {
                        for (int i = 0; i < servicesCount; i++) {
                            Logger.notice("[ST] Checking updates for account " 
                                    + account.accountName);
                            // Stays UNKNOWN when the request throws, so a failing service counts
                            // as an error.
                            Result resultCode = Result.UNKNOWN;

                            SyncHandler serviceHandler = null;
                            try {
                                serviceHandler = (SyncHandler) services.valueAt(i);
                                resultCode = serviceHandler.requestFolderSync();
                            } catch (Exception e) {
                                Logger.debug("[ST] Exception checking updates " + 
                                        "for account: " + account.accountName +
                                        ", handler content id: " + 
                                        serviceHandler.getTransport().getContentId(), e);
                            }
                            // Each successful service sends event 128 on its own; a single failed
                            // one turns the final result into FAILURE.
                            if(Result.isSuccess(resultCode)) {
                                UiFacade.notifyHandlerEvents(
                                        new int[] { 128 });
                            } else {
                                realError = true;
                            }
                        }
                    } finally {
                        // The guard begun above ends whether or not every service succeeded; a
                        // listener is told which.
                        SyncGuard.end(account);
                        task.setResult(realError ? Result.FAILURE : Result.OK);
                    }
                }
                break;
            }

            case 6: { // SYNC_SEND_PENDING_CHANGES
                Account account = (Account) task.getParam(1);
                // For status 4 the UI handler gets code 2048 with a formatted message naming the
                // account, and nothing is sent.
                if (account.accountStatus == 4) {
                    UiFacade.notifyHandler(2048,
                            ErrorBuilder.format("Du m\u00e5ste bekr\u00e4fta l\u00f6senordet f\u00f6r kontot {0}.\nVill du ange ditt l\u00f6senord nu?",
                            new String[] { account.accountName }));
                    break;
                }
                DataGateway changes = (DataGateway) task.getParam(2);
                SyncHandler handler = account.getServiceItem(changes.getContentId());
                // The gateway is told the changes were sent for this account when the send
                // succeeds and discards them otherwise.
                if (handler.trySendUpdates(true)) {
                    changes.onChangesSent(account.accountId);
                } else {
                    changes.discard();
                }
                break;
            }

            case 8: { // CONTACT_SEARCH
                // Marked waiting first, so the status 4 path also leaves the task waiting, held by
                // the account.
                setTaskStatus(task, 2);
                Account account = (Account) task.getParam(1);
                if (account.accountStatus == 4) {
                    account.pendingRequest = task;
                    UiFacade.showRetry(account);
                    break;
                }
                String query = (String) task.getParam(2);
                // The paging bundle is nested in the search bundle under its own key, beside the
                // query, a count of 25 and two flags.
                ConnectorSettings paging = new ConnectorSettings();
                paging.put(1056769, new Integer(0));
                paging.put(1056772, new Integer(0));
                paging.put(1056773, new Integer(0));
                ConnectorSettings search = new ConnectorSettings();
                search.put(1056869, query);
                search.put(1056870, paging);
                search.put(1056871, new Integer(25));
                search.put(1056873, BoolValues.TRUE);
                search.put(1056872, new Integer(0));
                // The username key goes into the search only when a username exists and the
                // password is saved.
                if (account.username.length() != 0 && account.savePassword) {
                    search.put(1052679, account.username);
                } else if (search.containsKey(1052679)) {
                    search.remove(1052679);
                }
                // This scheduler is passed as the send listener, so failures come back to
                // onSendFailed with the task's token.
                connectionManager.sendQuery((byte) account.accountId, account.address, (short) 261,
                        (short) 0, search, instance, task.getToken());
                break;
            }

            case 9: { // GET_AVAILABLE_CONNECTORS
                // Marked waiting before sending, so a quick response finishing the task is not
                // overwritten afterwards.
                setTaskStatus(task, 2);
                TaskScheduler.getConnectionManager().send((byte) 0, task.getToken(), null, null);
                break;
            }
                      
            case 28: { // ATTACHMENT_UPLOAD
                ChunkTransfer transfer = (ChunkTransfer) task.getParam(8);                
                // the answer may come before the submitter has stored the task's token in the transfer (27 too)
                transfer.taskToken = task.getResultCode();
                // Offset, chunk size and total size default to 0, 32768 and 0 when their slots are
                // empty.
                transfer.uploadChunk(task.getInt(4, 0), 
                        task.getInt(5, 32768),
                        (InputStream) task.getParam(6),
                        task.getInt(9, 0));
                
                // A cancel during the chunk call must not be overwritten with waiting.
                // Nor must the answers' finish (done, 4): the check and the mark share the queue's lock.
                synchronized(tasks) {
                    if(task.getStatus() != 3 && task.getStatus() != 4) {
                        setTaskStatus(task, 2);
                    }
                }
                
                break;
            }

            case 27: { // ATTACHMENT_DOWNLOAD
                // The token is stored before the login check so a later chunk request sees it.
                ChunkTransfer transfer = (ChunkTransfer) task.getParam(8);
                transfer.taskToken = task.getResultCode();
                // A request made before login is parked on the account and ends this case.
                if (waitsForLogin(task)) {
                    break;
                }
                transfer.requestChunk(task.getInt(4, 0), 
                        task.getInt(5, 32768));
                
                // A cancel made while the chunk was requested stays in effect instead of being
                // turned back into waiting.
                if(task.getStatus() != 3) {
                    setTaskStatus(task, 2);
                }                
                break;
            }

            case 29: { // DOWNLOAD_MAIL_BODY
                // A cancelled download does nothing here; run then closes it.
                if (task.getStatus() != 3) {
                    Account account = (Account) task.getParam(1);
                    if (account.accountStatus == 4) {
                        account.pendingRequest = task;
                        setTaskStatus(task, 2);
                        UiFacade.notifyHandlerEvents(new int[] { 256 });
                        UiFacade.showRetry(account);
                        break;
                    }
                    Logger.warn("[ST] Downloading mail body");
                    // The download starts only with a connection and a login; otherwise, or when
                    // it fails, the case ends and run closes the task.
                    if (connected && !waitsForLogin(task)) {
                        Result chunkResult = ChunkTransfer.startDownload(task);
                        if (Result.isSuccess(chunkResult)) {
                            // Success leaves the task waiting for its chunks unless it was
                            // cancelled during the start.
                            if (task.getStatus() != 3) {
                                setTaskStatus(task, 2);
                            }
                            break;
                        }
                        Logger.info("[ST] Mail chunk download failed, result; " + chunkResult);
                    }
                }
                break;
            }

            case 25: { // SEND_MARKETING_MAIL
                TaskScheduler.getConnectionManager().send((byte)0, task.getToken(), 
                        task.getStringParam(1));
                
                // Waiting is set after the send, so the response or send callback closes the task
                // later.
                setTaskStatus(task, 2);
                break;
            }            
                        
            case 18: { // RESOURCE
                String subtag = task.getStringParam(1);
                // A set holding the single content type taken from slot 2.
                ObjectSet contentTypes = new ObjectSet(1);
                contentTypes.add(task.getParam(2));
                ResourceRequest resource = (ResourceRequest) task.getParam(3);
                Logger.warn("[ST] Running Resource task");
                // Marked waiting before the request so a response delivered at once finds the task
                // waiting.
                setTaskStatus(task, 2);
                Logger.notice("[ST] Sending resource info request for " + subtag
                        + " contentTypes:" + contentTypes + 
                        " brand identifier:" + "tsswe");
                resource.request(task.getToken(), subtag, "tsswe",
                        Config.brandVariant, contentTypes);
                break;
            }
                
            case 19: { // CHECK_FOR_UPGRADE
                checkUpgrade(task); 
                break;
            }
            
            case 20: { // REFRESH_DATA
                Account account = (Account) task.getParam(-1);
                Logger.notice("[ST] Full refresh running for " + account.accountName);
                ConnectorSettings serviceHandlers = account.getServices();
                int[] ids = serviceHandlers.keys();
                // the unsent changes go, and each service empties its store and asks the relay for all of it
                RecordStore.getStore(6, account.accountId).clear();
                for(int i = 0; i < ids.length; ++i) {
                    SyncHandler service = account.getServiceItem(ids[i]);
                    service.resetSync();
                    service.prepareSync();
                }
                // The account's timestamp goes back to 0, and the result is set so run can finish
                // the task through its listener.
                account.timestamp = 0L;
                task.setResult(Result.OK);
                break;
            }
            
            case 21: { // SEND_UPDATE_PROFILE
                Account account = (Account) task.getParam(1);
                if(account != null) {
                    // This scheduler is the send listener; the task is not marked waiting, so run
                    // finishes it right after the send.
                    TaskScheduler.getConnectionManager().send((byte)account.accountId, 
                            this, task.getToken(), account.address, 
                            AccountManager.getInstance().getHardwareId());
                } else {
                    TaskScheduler.getConnectionManager().send((byte)0, 
                            this, task.getToken(), null, 
                            AccountManager.getInstance().getHardwareId());
                }
                break;                                       
            }
            
            case 22: { // REGISTER_ENDPOINT
                setTaskStatus(task, 2);
                ConnectorSettings info = task.getBundleParam(1);                
                // User and endpoint ids default to -1 when missing; key 54 gives the first send
                // argument, defaulting to 0.
                int userId = info.getInt(ConnectionManager.K_USER_ID, -1);
                int endpointId = info.getInt(ConnectionManager.K_ENDPOINT_ID, -1);
                RequestTarget rt = new RequestTarget(userId, endpointId, (byte) 0);
                TaskScheduler.getConnectionManager().send((byte)info.getInt(54, 0), 
                        task.getToken(), rt);                  
                break;                 
            }
            
            case 23: { // LOOKUP_SERVICE
                ConnectorSettings info = task.getBundleParam(1);
                setTaskStatus(task, 2);
                // Key 10 supplies a short defaulting to 1 and key 22 a string defaulting to null.
                TaskScheduler.getConnectionManager().send((byte)info.getInt(54, 0), 
                        task.getToken(), 
                        info.getShort(10, (short)1),
                        info.getString(22, null));                  
                break;                
            }
            
            case 24: { // ADD_ISP_SERVER
                ConnectorSettings info = task.getBundleParam(1);
                setTaskStatus(task, 2);
                TaskScheduler.getConnectionManager().send((byte)info.getInt(54, 0), 
                        task.getToken(), info);                  
                break;                
            }
                
            case 26: { // VALIDATE_URL
                setTaskStatus(task, 2);
                ConnectorSettings info = task.getBundleParam(1);
                TaskScheduler.getConnectionManager().request((byte)0, task.getToken(), 
                        info.getString(24, null));                  
                break;                
            }   

            case 32: { // VALIDATE_MSISDN
                Validation validation = (Validation) task.getParam(2);
                if(validation != null) {
                    // The validation handles the task itself; without one the case ends and run
                    // closes the task.
                    validation.handle(task);
                }
                break;
            }

            case 31: { // PING_ENDPOINT
                // Slot 1 must hold a Byte, as submitPing stores it.
                byte discriminator = ((Byte) task.getParam(1)).byteValue();
                RequestTarget target = (RequestTarget) task.getParam(2);
                connectionManager.send(discriminator, target, this, task.getToken(), true, false, false);
                break;                
            }
            
            case 10: { // LOGIN
                setTaskStatus(task, 2);
                if(task.getParam(1) instanceof Account) {                    
                    Account account = (Account) task.getParam(1);
                    
                    // Empty passwords are passed as null, and the account description is sent as
                    // the secondary password.
                    String password = account.password;
                    password = (Validator.isEmpty(password) ? null : password);
                    
                    //alternate password
                    String secondaryPassword = account.description;
                    secondaryPassword = (Validator.isEmpty(secondaryPassword) ? null : secondaryPassword);
                    
                    TaskScheduler.getConnectionManager().
                            send((byte)account.accountId, task.getToken(), 
                                    account.address, account.signature, (short) account.connectionId, 
                                    account.email, account.username, password, account.lastSyncId, 
                                    secondaryPassword, null, null, account.updateCount, account.dirty);                    
                } else {
                    ConnectorSettings login = task.getBundleParam(1);
                    // The logged copy lacks key 15 (see describeBundle), while the full bundle is
                    // sent.
                    Logger.notice("[ST] Sending login:" + describeBundle(login));
                    int userId = login.getInt(ConnectionManager.K_USER_ID, 
                            -1);
                    int endpointId = login.getInt(ConnectionManager.K_ENDPOINT_ID, 
                            -1);
                    // Push capabilities default to 0 when the bundle lacks them.
                    byte pushCaps = login.get(ConnectionManager.K_PUSH_CAPS, 
                            (byte) 0);
                    RequestTarget rt = new RequestTarget(userId, endpointId, pushCaps);
                    TaskScheduler.getConnectionManager().send((byte)login.getInt(54, 0), 
                            task.getToken(), rt, login);                  
                }                   
                break;
            }
            
            case 13: { // LOGOUT
                Logger.warn("[ST] send logout request");
                Account account = (Account) task.getParam(1);
                // The send's return value becomes the task's result.
                task.setResult(TaskScheduler.getConnectionManager().send(
                        (byte) account.accountId, null, task.getToken(), account.address));
                break;
            }
            
            case 16: { // ACCOUNT_PROVISIONED
                break;
            }            
            
            case 17: { // SETTING_SYNC
                // Without a connection the sync is parked, so it runs again after sendRetries.
                if (!connected) {
                    addForRetry(task); 
                    break;
                }
                
                Enumeration settingsList = ((Vector) task.getParam(1)).
                        elements();
                while(settingsList.hasMoreElements()) {
                    Object setting = settingsList.nextElement();                       
                    // Bundles are sent with the task's token and account stores sync with it;
                    // other entries are only logged.
                    if(setting instanceof ConnectorSettings) {
                        connectionManager.send((byte) 0, task.getToken(), (ConnectorSettings) setting);
                    } else if(setting instanceof AccountStore) {
                        ((AccountStore) setting).sync(task.getToken());
                    } else {
                        Logger.debug("[ST] Unidentified mediator type " + 
                                setting);
                    }
                }                    
                break;
            }
            
            case 11: { // CONTACT_SEND_ALL
                Account account = (Account) task.getParam(1);
                ElementArray contacts = AccountManager.getPlatform().getContactStore().get();
                // An empty contact list is handed to the contact store of service 258 and the case
                // ends.
                if(contacts.isEmpty()) {
                    ContactDataStore contactStore = (ContactDataStore) account.getDataStores().getDataStore(258);
                    contactStore.addNewContacts(contacts, true);
                    break;
                }
                boolean setting = ((Boolean) account.getServiceHandler().
                        getValue((short) 258, 0, 4)).booleanValue();
                // When the service setting (258, 0, 4) is true it is written back as false and
                // flushed.
                if(setting) {
                    DateRequest dr = new DateRequest((short) 258, 0, 
                            4, BoolValues.FALSE);

                    account.getServiceHandler().setValue(dr, true);
                    account.getServiceHandler().flush();
                }                
                break;
            }
            
            case 12: { // BATCH_DELETE
                Account account = (Account) task.getParam(1);
                short serviceType = ((Short) task.getParam(2)).shortValue();
                Vector uids = (Vector) task.getParam(3);
                // The store of the given service deletes every uid in the vector in one call.
                account.getDataStores().getDataStore(serviceType).batchDelete(uids);
                break;
            }                        

            case 33: { // EXECUTE_RUNNABLE
                Runnable runnable = (Runnable) task.getParam(1);
                String name = (String) task.getParam(2);
                if(runnable != null) {
                    Logger.notice("[ST] Executing runnable: " + name);
                    try {
                        // Exceptions from the runnable are caught here, so the task still closes
                        // normally in run.
                        runnable.run();
                    } catch(Exception e) {
                        Logger.debug("[ST] Error in " + name, e);
                    }
                } else {
                    Logger.debug("[ST] EXECUTE_RUNNABLE '" + name + "' has null runnable:");
                }
               
                break;
            }
            
            case 34: { // HANDLE_UPGRADE
                ObjectSet accountStore = AccountManager.getAccountList().getAccounts();
                int j = accountStore.size();                
                // Each account's service handler is shut down, reset and flushed, then a
                // REFRESH_DATA task is queued for that account.
                for(int i = j - 1; i >= 0; --i) {
                    Account account = (Account) accountStore.get(i);
                    account.serviceHandler.shutdown();
                    account.serviceHandler.reset(true, false, false);
                    account.serviceHandler.flush();
                    
                    submitRefreshData(account, null);
                }
                break;
            }
                
            case 35: { // DISABLE_CONTENT_SERVICE
                Account account = (Account) task.getParam(-1);
                short service = ((Short) task.getParam(-2)).shortValue();
                Logger.notice("[ST] Disabling " + service + " service for " + account.accountName);
                // The service is deactivated on the account with a true flag.
                account.deactivateService(service, true);
                break;
            }
                
            case 36: { // RENEW_ENCRYPTION_KEYS
                // Marked waiting before the send so the response closes the task.
                setTaskStatus(task, 2);
                Account account = (Account) task.getParam(1);
                TaskScheduler.getConnectionManager().send((byte) account.accountId, 
                        task.getToken(), account.address);
                break;
            }
            
            default: {
                String taskName;
                int type = task.getType();
                // Types past the table's end are logged as UNKNOWN(n).
                if(type < TaskScheduler.TASK_NAMES.length) {
                    taskName = TaskScheduler.TASK_NAMES[type];
                } else {                    
                    taskName = "UNKNOWN(" + type + ")";
                }
                
                Logger.debug("[ST] Unhandled task: " + taskName);
                break;
            }
        }
    }
    
    private static String describeBundle(ConnectorSettings bundle) {
        // Works on a copy, so removing key 15 for the log never alters the bundle that is sent.
        ConnectorSettings clone = new ConnectorSettings(bundle);
        clone.remove(15);
        return clone.toString();
    }

    /**
     * Finishes a SDTask with the given result code
     *
     * @param task SDTask to finish
     * @param result SDTask result
     */
    public static void finishWithResult(Task task, Result result) {
        // The first finisher wins: once a task reaches status 4, a later timeout, failure or
        // response for it is ignored.
        if (isDone(task)) {
            return;
        }
        task.setResult(result);
        finishTask(task);
    }
    
    public static void finishWithError(Task task, ServiceException e) {
        // Same guard as finishWithResult, so an error arriving after a result leaves the result in
        // place.
        if (isDone(task)) {
            return;
        }
        task.setError(e);
        finishTask(task);
    }
    
    private static void finishTask(Task task) {
        // An explicit result is used first; otherwise the error's result, where an OK result stays
        // OK only for error type NONE and becomes UNKNOWN for any other type (an OK result with
        // SEND_FAILED gives UNKNOWN). With neither, it throws.
        Result resultCode = task.getResult();
        if (resultCode == null) {
            ServiceException error = task.getError();
            if (error != null) {
                resultCode = error.result;
                if (Result.OK.equals(resultCode)) {
                    resultCode = ((ErrorCode.NONE.equals(error.errorType)) ? 
                            Result.OK : Result.UNKNOWN);
                }
            }
            if (resultCode == null) {
                Logger.trace("[Scheduler] doDone: result is UNEXPECTEDLY null");
                throw new IllegalArgumentException("[Scheduler] doDone: " + 
                        "result is UNEXPECTEDLY null");
            }
        }
        // done; the worker thread removes it from the queue
        setTaskStatus(task, 4);
        // wakes the worker, as a response or a send callback finishes a task off its thread
        synchronized (instance.tasks) {
            instance.tasks.notifyAll();
        }
        Logger.notice("[Scheduler] doDone " + task);
        // The final result is set only after the task is marked done and the worker is woken.
        task.setFinalResult(resultCode);
    }
    
    private static boolean isDone(Task task) {
        // Status 4 means a finish already ran.
        if (task.getStatus() == 4) {
            Logger.notice("[Scheduler] doDone: task is already done! " + task);
            return true;
        }
        return false;
    }

    private static void checkUpgrade(Task task) {
        ResourceRequest resource = AccountManager.getResourceRequest();
        // A resource request of type 7 goes out before the version query.
        instance.connectionManager.request((byte)0, 
                (short) 7, resource);
        
        // version 21.37.3248
        ConnectorSettings minVersion = new ConnectorSettings();
        minVersion.put(0,
                new Integer(21));
        minVersion.put(1, new Integer(
                37));
        minVersion.put(2, new Integer(
                3248));
        minVersion.put(3, new Integer(0));
        
        ConnectorSettings currentVersion = new ConnectorSettings();
        currentVersion.put(0,
                new Integer(21));
        currentVersion.put(1, new Integer(
                37));
        currentVersion.put(2, new Integer(
                3248));
        currentVersion.put(3, new Integer(0));
        
        ConnectorSettings versions = new ConnectorSettings();
        versions.put(1, minVersion);
        versions.put(2, currentVersion);
        
        String brand = Config.brandVariant;
        brand = (brand != null) ? brand : "";        
        String brandId = Config.brandName;
        // A brand variant longer than one character is appended after a hyphen, so variant "ab"
        // gives the brand name followed by "-ab"; an empty or one-character variant leaves the
        // name alone.
        if (brand.length() > 1) {
            brandId = brandId + "-" + brand;
        }
        
        versions.put(3, brandId);
        versions.put(4, "tsswe");
        versions.put(5, brand);  
        
        boolean showUpgrade = task.getBoolParam(2, true);
        // The show-upgrade flag from slot 2 travels in the query under key 6.
        versions.put(6, (showUpgrade) ? BoolValues.TRUE : BoolValues.FALSE);
        
        // Waiting is set before the query so its response can finish the task.
        setTaskStatus(task, 2);
        instance.connectionManager.sendQuery((byte)0, resource.id, 
                (short) 7, (short) 1, 
                versions, instance, task.getToken());        
    }
    
    public static Task getTaskById(int taskId) {
        // Wrapping the id in an Integer lets findTask match tokens by value.
        Task task = instance.findTask(new Integer(taskId));
        return task;
    }
    
    public final void onSendFailed(RequestTarget destination, Object token, 
            byte tag) {
        Logger.debug("Send Failed " + destination);

        // A null token or an unknown task is ignored; nothing is finished.
        if (token == null) {
            return;
        }

        final Task sdTask = instance.findTask(token);
        if (sdTask == null) {
            return;
        }

        // With tag 25 a contact search is parked on its account instead of failing, and it stays
        // waiting.
        if (tag == 25) {
            switch (sdTask.getType()) {
                case 8: // CONTACT_SEARCH
                    Account account = (Account) sdTask.getParam(1);
                    account.pendingRequest = sdTask;
                    return;
                default:
                    break;
            }
        }
        
        finishWithError(sdTask, new ServiceException(ErrorCode.SEND_FAILED));
    }

    public final void onSendTimeout(RequestTarget destination, Object token) {
        Logger.debug("Send TimeOut");
        // A task already done ignores the timeout through finishWithError's guard.
        if (token != null) {
            Task task = instance.findTask(token);
            if (task != null) {
                finishWithError(task, new ServiceException(ErrorCode.SEND_TIMEOUT));
            }
        }
    }

    public final void onSendSucceeded(RequestTarget destination, Object token) {
        // Only logs; the task stays waiting for its response.
        Task task = findTask(token);
        Logger.warn("Send Succeeded " + task);
    }
    
    /**
     * Submits a ping to the given endpoint.
     *
     * @param discriminator Discriminator to use for this operation
     */
    public static void submitPing(byte discriminator, RequestTarget target) {
        Task task = new Task(31);
        task.setParam(1, new Byte(discriminator));
        task.setParam(2, target);
        // Mode 1 tries a normal connection before the ping is sent.
        task.setRetryMode(1);
        instance.submit(task);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //             Responses between Tasks and Handlers below
    ///////////////////////////////////////////////////////////////////////////

    public static void deliverCallback(Object token, ServiceException e, Object data) { 
        // An unknown token drops the data with a log line; a task already done keeps its first
        // result.
        Task task = instance.findTask(token);

        if(task == null) {
            Logger.debug("Could not find task t#" + token + 
                    " and cannot deliver callback or Done with result:" + data);
            return;
        }
        
        // Data goes in slot 10007, above the range hasDuplicate compares, before the task is
        // finished.
        task.setParam(10007, data);

        if(e != null) {
            finishWithError(task, e);
        } else {
            finishWithResult(task, Result.OK);
        }
    } 

    public final int getTaskCount() {
        // Includes done and cancelled tasks the worker has not removed yet, but not tasks in the
        // retry list.
        return tasks.size();
    }

    private boolean hasTaskType(int taskType) {
        // Checks only the main queue, matching on type whatever the task's status.
        synchronized(tasks) {
            for (Enumeration en = tasks.elements(); en.hasMoreElements();) {
                Task task = (Task) en.nextElement();
                if(task.getType() == taskType) {
                    return true;
                }
            }
        }
        return false;
    }    
}
