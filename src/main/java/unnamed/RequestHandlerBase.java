package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Chunk requests of one service to the relay and their answers. A download asks for a byte range
 * of an item (0x100C01 = the item's server id) and writes the answer to the task's stream; an
 * attachment download goes on until the item's total size is reached (telling its listener
 * IN_PROGRESS with slot 4 = bytes so far, 11 = total), a body download ends with its chunk. An upload's task sends its first chunk, and each answer sends the next until the
 * last chunk is taken. Failures go to the bound ChunkTransfer.
 */
public abstract class RequestHandlerBase implements RequestSender {
    /** Request methods of the chunk service. */
    public static final short GET_CHUNK = 20, PUT_CHUNK = 21, CANCEL = 22, CLOSE = 23;
    /** Keys of chunk requests and answers. */
    public static final int K_OFFSET = 1056929, K_LENGTH = 1056930, K_DATA = 1056931, K_TOTAL = 1056932,
            K_LAST = 1056933;

    private final short service;
    private final ConnectionManager manager;
    private final byte account;
    /**
     * Token to {method, owner, sent bag}. An entry goes when its answer arrives or its send fails.
     */
    private final Hashtable requests = new Hashtable();
    private ChunkTransfer transfer;
    private boolean uploading;

    /** The listener is the ConnectionManager the requests go through. */
    protected RequestHandlerBase(short service, PacketListener manager, byte account) {
        this.service = service;
        this.manager = (ConnectionManager) manager;
        this.account = account;
    }

    public final synchronized void bind(ChunkTransfer t) {
        transfer = t;
        uploading = false;
    }

    /** The transfer gets the callbacks; whether it uploads or downloads stays as it was. */
    public final synchronized void register(ChunkTransfer t) {
        transfer = t;
    }

    public final synchronized void activate(ChunkTransfer t) {
        transfer = t;
        uploading = true;
    }

    public final synchronized void unbind(ChunkTransfer t) {
        if (transfer == t) {
            transfer = null;
        }
    }

    public final Result sendRequest(RequestTarget target, byte sender, Object data, short method,
            ConnectorSettings settings) {
        return send(target, sender, data, method, settings, settings);
    }

    /** The owner is what failure callbacks name as the request's listener (an upload's transfer settings). */
    private Result send(RequestTarget target, byte sender, Object data, short method, ConnectorSettings settings,
            Object owner) {
        // Copied, so adding data and ids never changes the caller's settings.
        ConnectorSettings bag = settings == null ? new ConnectorSettings() : new ConnectorSettings(settings);
        if (data != null) {
            bag.put(K_DATA, data);
        }
        if (target != null) {
            bag.put(ConnectionManager.K_USER_ID, new Integer(target.getUserId()));
            bag.put(ConnectionManager.K_ENDPOINT_ID, new Integer(target.getEndpointId()));
        }
        Integer token = manager.nextToken();
        // Registered before sending, so a reply that arrives during sendTransfer finds its entry.
        requests.put(token, new Object[] { new Short(method), owner, bag });
        Result r = manager.sendTransfer(sender, service, method, token, bag, this);
        if (Result.isError(r)) {
            // A failed send leaves no entry behind.
            requests.remove(token);
        }
        return r;
    }

    public final Result sendInfoRequest(Object data, short type, ConnectorSettings settings) {
        // Info requests have no target and use the handler's own account as sender.
        return sendRequest(null, account, data, type, settings);
    }

    protected final Result dispatchTo(Object opaque, RequestTarget target, int offset, int length) {
        ConnectorSettings bag = new ConnectorSettings((ConnectorSettings) opaque);
        bag.put(K_OFFSET, new Integer(offset));
        bag.put(K_LENGTH, new Integer(length));
        return sendRequest(target, account, null, GET_CHUNK, bag);
    }

    protected final Result sendCancel(Object opaque, RequestTarget target) {
        synchronized (this) {
            // Cleared first; onReply drops answers while no transfer is bound, so the cancel's own
            // failure is reported only if a transfer has been bound again.
            transfer = null;
        }
        return sendRequest(target, account, null, CANCEL, (ConnectorSettings) opaque);
    }

    protected final Result dispatchPayload(Object opaque, RequestTarget target, int offset, byte[] data, int total,
            boolean last) {
        ConnectorSettings bag = new ConnectorSettings((ConnectorSettings) opaque);
        bag.put(K_OFFSET, new Integer(offset));
        bag.put(K_TOTAL, new Integer(total));
        bag.put(K_LAST, last ? BoolValues.TRUE : BoolValues.FALSE);
        // The owner is the upload's settings, so a failed chunk is reported against them.
        return send(target, account, data, PUT_CHUNK, bag, opaque);
    }

    protected final Result sendClose(Object opaque, RequestTarget target) {
        return sendRequest(target, account, null, CLOSE, (ConnectorSettings) opaque);
    }

    /** The relay's answer to the request of the token (status 0 = taken), or a lost connection. */
    final void onReply(Integer token, byte status, ConnectorSettings answer) {
        // The entry is removed before the transfer is checked; a reply that comes with no transfer
        // bound is used up and lost.
        Object[] request = (Object[]) requests.remove(token);
        ChunkTransfer t;
        synchronized (this) {
            t = transfer;
        }
        if (request == null || t == null) {
            return;
        }
        short method = ((Short) request[0]).shortValue();
        ConnectorSettings sent = (ConnectorSettings) request[2];
        int offset = sent.getInt(K_OFFSET, 0);
        int length = sent.getInt(K_LENGTH, 0);
        // Any nonzero status or a missing answer is an error. A lost connection becomes
        // DISCONNECTED; every other status becomes SERVER_ERROR.
        ServiceException error = status == 0 && answer != null ? null
                : new ServiceException(status == Result.getTransportCode(Result.CONNECTION_LOST)
                        ? ErrorCode.DISCONNECTED : ErrorCode.SERVER_ERROR, Result.fromByte(status));
        switch (method) {
            case GET_CHUNK:
                if (error != null) {
                    t.onChunkDownloadFailed(offset, length, error);
                } else {
                    onChunk(t, offset, length, answer);
                }
                break;
            case PUT_CHUNK: {
                byte[] data = sent.getBytes(K_DATA);
                if (error != null) {
                    t.onChunkUploadFailed(request[1], offset, data == null ? 0 : data.length, error);
                } else {
                    // The next offset is the offset plus the bytes sent, e.g. 32768 + 32768 =
                    // 65536. A chunk with no last flag counts as the last.
                    onChunkTaken(t, offset + (data == null ? 0 : data.length), sent.getBoolean(K_LAST, true));
                }
                break;
            }
            case CANCEL:
                if (error != null) {
                    t.onCancelFailed(error);
                }
                break;
            // Info requests and CLOSE report only failures.
            default:
                if (error != null) {
                    t.onInfoUploadFailed(error);
                }
                break;
        }
    }

    private void onChunk(ChunkTransfer t, int offset, int length, ConnectorSettings answer) {
        Task task = TaskScheduler.getTaskById(t.taskToken);
        // A task that is gone or has status 3 gets no more data and no result.
        if (task == null || task.getStatus() == 3) {
            return;
        }
        byte[] data = answer.getBytes(K_DATA);
        int received = data == null ? 0 : data.length;
        try {
            // An empty chunk writes nothing.
            if (received > 0) {
                ((OutputStream) task.getParam(6)).write(data);
            }
        } catch (IOException e) {
            TaskScheduler.finishWithResult(task, Result.WRITE_FAILED);
            return;
        }
        int next = offset + received;
        // Only type 27 asks for more, and only while data came in and the total is not reached.
        // For example, with a total of 100000, the first 32768 bytes lead to a request at 32768.
        // An empty chunk or a missing total ends the download.
        if (task.getType() == 27 && received > 0 && next < answer.getInt(K_TOTAL, 0)) {
            task.setParam(4, new Integer(next));
            task.setParam(11, new Integer(answer.getInt(K_TOTAL, 0)));
            if (task.getListener() != null) {
                task.getListener().onTaskFinished(task, Result.IN_PROGRESS);
            }
            // The same length is asked for again from the new offset.
            t.requestChunk(next, length);
        } else {
            unbind(t);
            TaskScheduler.finishWithResult(task, Result.OK);
        }
    }

    private void onChunkTaken(ChunkTransfer t, int next, boolean last) {
        Task task = TaskScheduler.getTaskById(t.taskToken);
        if (task == null || task.getStatus() == 3) {
            return;
        }
        // A transfer set up with bind finishes on its first taken chunk; only one set up with
        // activate goes on uploading.
        if (last || !uploading) {
            unbind(t);
            TaskScheduler.finishWithResult(task, Result.OK);
        } else {
            task.setParam(4, new Integer(next));
            // The chunk size comes from task param 5, 32768 when unset; param 9 is passed through
            // as it is.
            t.uploadChunk(next, task.getInt(5, 32768), (InputStream) task.getParam(6), task.getInt(9, 0));
        }
    }
}
