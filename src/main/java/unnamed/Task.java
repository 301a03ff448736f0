/*
 * Holds one unit of scheduled work. Its type and token are fixed at construction, with the token
 * taken from a class-wide counter. Parameters sit in a Hashtable keyed by Integer slot. Status,
 * priority, timeout, retry mode, result and error change as the task runs. setFinalResult records
 * the result before it calls the listener, so the listener already sees that result on the task.
 */
package unnamed;

import java.util.Hashtable;

/**
 * One unit of work for the TaskScheduler: a type, a priority, parameters by slot, a status and,
 * once finished, a result that goes to the listener.
 */
public class Task {
    /**
     * Shared by all tasks. The pre-increment makes the first token 1 and every later one
     * different.
     */
    private static int lastId = 0;

    private final int type;
    private final Integer token;
    private final Hashtable params = new Hashtable();
    private int status;
    private int priority;
    private int timeout;
    private int retryMode;
    private ChangeListener listener;
    private Result result;
    private ServiceException error;

    public Task(int type) {
        this.type = type;
        // Locks the class because lastId is static, so tasks built at the same time on different
        // threads still get distinct tokens.
        synchronized (Task.class) {
            token = new Integer(++lastId);
        }
    }

    public final int getType() {
        return type;
    }

    public final Integer getToken() {
        return token;
    }

    /**
     * The result code is the token as an int: a task with token 7 reports 7.
     */
    public final int getResultCode() {
        return token.intValue();
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final int getRetryMode() {
        return retryMode;
    }

    public final void setRetryMode(int retryMode) {
        this.retryMode = retryMode;
    }

    /**
     * Tasks that only touch local state run without a connection: pending transactions (1),
     * batch delete (12), the provisioned marker (16), setting sync (17, which parks itself),
     * runnables (33), upgrade handling (34) and disabling a service (35).
     */
    public final boolean requiresConnection() {
        // Any type not listed here needs a connection.
        switch (type) {
            case 1:
            case 12:
            case 16:
            case 17:
            case 33:
            case 34:
            case 35:
                return false;
            default:
                return true;
        }
    }

    public final void setParam(int slot, Object value) {
        Integer key = new Integer(slot);
        // Hashtable cannot hold null values, so setting null removes the slot, and getParam then
        // returns null for it.
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public final Object getParam(int slot) {
        return params.get(new Integer(slot));
    }

    public final int getInt(int slot, int def) {
        return ErrorBuilder.toInt(getParam(slot), def);
    }

    public final boolean getBoolParam(int slot, boolean def) {
        Object v = getParam(slot);
        if (v == null) {
            return def;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        // A value that is not a Boolean counts as true only when it is the very object
        // BoolValues.TRUE. Any other object gives false, not def.
        return v == BoolValues.TRUE;
    }

    public final String getStringParam(int slot) {
        Object v = getParam(slot);
        return v == null ? null : v.toString();
    }

    public final ConnectorSettings getBundleParam(int slot) {
        // Throws ClassCastException when the slot holds something other than a ConnectorSettings.
        return (ConnectorSettings) getParam(slot);
    }

    /** The slots holding a parameter, which the scheduler compares to find duplicates. */
    public final int[] getParamSlots() {
        // Hashtable methods synchronize on the table itself, so holding its lock stops a put
        // between reading size() and walking the keys.
        synchronized (params) {
            int[] ids = new int[params.size()];
            int i = 0;
            for (java.util.Enumeration e = params.keys(); e.hasMoreElements();) {
                ids[i++] = ((Integer) e.nextElement()).intValue();
            }
            return ids;
        }
    }

    public final void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public final ChangeListener getListener() {
        return listener;
    }

    public final Result getResult() {
        return result;
    }

    public final void setResult(Result result) {
        this.result = result;
    }

    public final ServiceException getError() {
        return error;
    }

    public final void setError(ServiceException error) {
        this.error = error;
    }

    public final void setFinalResult(Result result) {
        this.result = result;
        if (listener != null) {
            listener.onTaskFinished(this, result);
        }
    }

    public String toString() {
        // A type past the end of TASK_NAMES is shown as its number.
        String name = type < TaskScheduler.TASK_NAMES.length ? TaskScheduler.TASK_NAMES[type] : String.valueOf(type);
        return "Task#" + token + "[" + name + " status=" + status + " timeout=" + timeout + "]";
    }
}
