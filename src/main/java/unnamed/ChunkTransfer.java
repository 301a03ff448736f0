/*
 * Moves a mail item's data in chunks over a Transport. startDownload reads the account, record,
 * device and byte range from a task's parameters, builds the session settings, and requests the
 * first chunk. uploadChunk reads the bytes of one chunk from a stream and sends them. The failure
 * callbacks undo the transport binding, or they resubmit, retry or finish the task found through
 * taskToken.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkTransfer {
    Transport transport;
    ConnectorSettings params;
    public TransferSession session;
    /**
     * The id of the TaskScheduler task driving this transfer. It stays 0 until it is set, and
     * every failure path looks up its task by this value.
     */
    public int taskToken = 0;

    public ChunkTransfer(Transport transport, ConnectorSettings settings) {
        this.transport = transport;
        params = settings;
    }

    /**
     * Task parameter slots: 1 account, 2 record, 3 device, 4 offset, 5 length. The last two
     * default to 0.
     */
    public static Result startDownload(Task task) {
        Account account = (Account) task.getParam(1);
        MailRecord record = (MailRecord) task.getParam(2);
        DeviceHolder device = (DeviceHolder) task.getParam(3);
        int offset = task.getInt(4, 0);
        int length = task.getInt(5, 0);

        Transport transport = account.getPushChannel().getTransport((short) 256,
                                                   (byte) account.accountId, account.address);

        DeviceInfo devInfo = device.getBodyInfo();

        // A one-element array receives the server id that getItemId writes into it.
        int[] serverId = new int[1];
        account.getServiceItem(256).getItemMap().getItemId(
                record.getItemKey(), serverId);

        // Session id, maximum chunk size and protocol version for the transfer
        ConnectorSettings settings = new ConnectorSettings();
        settings.put(1051649, new Integer(serverId[0]));
        settings.put(1051698, new Integer(devInfo.getFullSize()));
        settings.put(1051704, new Integer(devInfo.getEstimatedSize()));

        ChunkTransfer transfer = new ChunkTransfer(transport, settings);
        transfer.taskToken = task.getResultCode();
        Result result = transfer.requestChunk(offset, length);
        if (Result.isError(result)) {
            Logger.debug("Download request failed: " + result);
        }
        return result;
    }

    public final Result uploadChunk(int offset, int numSendBytes, InputStream inputStream, int totalSize) {
        Result result = Result.OK;
        Logger.warn(new StringBuffer().append("Uploading chunk, Offset:").append(offset).append(" length:").append(numSendBytes).toString());

        try {
            // The chunk is clipped to the bytes left. For example, with totalSize 1000, offset 800
            // and numSendBytes 512, remaining is 200, so 200 bytes are sent.
            int remaining = totalSize - offset;
            if (remaining < numSendBytes) {
                numSendBytes = remaining;
            }

            byte[] data = new byte[numSendBytes];

            // A single read may return fewer bytes than the buffer: the buffer is filled, and a
            // stream that ends before it is full fails the chunk.
            int read = data.length;
            new DataInputStream(inputStream).readFully(data);
            // This is now the number of bytes left after this chunk. In the example it becomes 0,
            // so the chunk is sent as the last one.
            remaining -= read;

            transport.register(this);
            transport.activate(this);

            Logger.notice(new StringBuffer().append("UPLOADING: read: ").append(read).append(" data_len:").append(data.length).append(" offset:").append(offset).append(" remaining:").append(remaining).toString());
            result = transport.sendChunk(params, offset, data, totalSize,
                                         (remaining == 0));
        } catch (IOException ex) {
            Logger.trace("Upload request failed", ex);
            // Nothing was sent, so no answer will come: the upload's task ends with the failure.
            result = Result.READ_FAILED;
            Task task = TaskScheduler.getTaskById(taskToken);
            if (task != null) {
                TaskScheduler.finishWithResult(task, result);
            }
        }
        return result;
    }

    public final Result requestChunk(int offset, int numBytes) {
        Logger.notice(new StringBuffer().append("Requesting data chunk, offset:").append(offset).append(" size:").append(numBytes).toString());
        // The binding made here is undone by release() when a download or info call fails.
        transport.bind(this);
        return transport.fetchChunk(params, offset, numBytes);
    }

    public final void open() {
        transport.openSession(params);
    }

    public final void close() {
        transport.closeSession(params);
    }

    public void onCancelFailed(ServiceException ex) {
        Logger.notice(new StringBuffer().append("downloadCancelFailed, error=").append(ex).toString());
        release();
    }

    public void onInfoDownloadFailed(ServiceException ex) {
        Logger.notice(new StringBuffer().append("infoDownloadFailed, error=").append(ex).toString());
        release();
    }

    void release() {
        if (transport != null) {
            transport.unbind(this);
        }
    }

    public void onChunkDownloadFailed(int offset, int length,
                                      ServiceException ex) {
        release();
        Result result = ex.result;
        Logger.info(new StringBuffer().append("Chunk download failed at offset:").append(offset).append(" size:").append(length).append(" with error ").append(ex).toString());
        Task task = TaskScheduler.getTaskById(taskToken);
        // When the task is gone or has status 3, no retry is made; the session is opened again
        // instead.
        if ((task == null) || (task.getStatus() == 3)) {
            open();
            return;
        }

        // A transport code of 19 is treated as a lost connection. The task's status is set back to
        // 0 and it is submitted again. Any other error finishes the task.
        if (Result.getTransportCode(result) == 19) {
            Logger.notice("Connection lost, trying to reconnect");
            TaskScheduler.setTaskStatus(task, 0);
            TaskScheduler scheduler = TaskScheduler.getInstance();
            scheduler.submit(task);
        } else {
            Account account = (Account) task.getParam(1);
            Logger.debug("chunkDownloadFailed: " + ex);
            // For an account with status 4, the task is kept as its pending request and the user
            // is not notified. The task is finished with the result in both cases.
            if (account.accountStatus == 4) {
                account.pendingRequest = task;
            } else {
                UiFacade.notifyHandler(4096, ErrorBuilder.format(ex, null));
            }
            TaskScheduler.finishWithResult(task, result);
        }
    }

    public void onChunkUploadFailed(Object listener, int offset,
                                    int length, ServiceException ex) {
        Logger.warn(new StringBuffer().append("chunkUploadFailed, tasktoken:").append(taskToken).toString());
        // Only failures reported for this transfer's own settings object are handled. Any other
        // listener is just logged.
        if (listener.equals(params)) {
            Logger.warn(" ...matching listener!");
            Logger.debug(new StringBuffer().append("chunkUploadFailed, offset=").append(offset).append(" size=").append(length).append(" error=").append(ex).toString());
            transport.register(this);

            Task task = TaskScheduler.getTaskById(taskToken);
            // A task already removed (cancelled or finished) has nothing left to fail.
            if (task == null) {
                return;
            }
            // The retry count is stored in slot 9, and -1 means none was recorded.
            int retryCount = task.getInt(9, -1);

            Account account = (Account) task.getParam(1);
            // When a retry is allowed, the session is closed and the sync schedule is reset.
            // Otherwise an ABORTED error queues the task for retry, and any other error notifies
            // the user and fails the task.
            if (SyncScheduler.isRetryAllowed(account.accountId, session.sessionId, retryCount)) {
                close();
                SyncScheduler.resetSchedule();
            } else {
                if (ex.errorType.equals(ErrorCode.ABORTED)) {
                    TaskScheduler.addForRetry(task);
                } else {
                    UiFacade.notifyHandler(4096, ErrorBuilder.format(ex, null));
                    TaskScheduler.finishWithError(task, ex);
                }
            }
        } else {
            Logger.warn(" ...Listener MISMATCH");
        }
    }

    public void onInfoUploadFailed(ServiceException ex) {
        Logger.trace("infoUploadFailed, error=" + ex);
        // Unlike the download failures, this only registers again with the transport and leaves
        // the task as it is.
        transport.register(this);
    }
}
