package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class LogRelay {
    /**
     * Answers relay requests for the client log. Request key 0 selects 0 for capabilities, 1 for
     * the log list, or 2 for summary info. Roaming blocks everything, and a stored setting
     * explicitly false returns an empty list.
     */
    public final Result getObject(final Object request, final int[] sizeOut, final Object[] resultOut) {
        if (Config.isRoaming()) {
            Logger.info("Log downloading is not allowed from this device because the device is roaming.");
            return Result.ROAMING;
        }
        final ConnectorSettings requestSettings = (ConnectorSettings) request;
        final ConnectorSettings response = new ConnectorSettings();
        Result result = Result.SUCCESS;
        Boolean logEnabled;
        // Only an explicit false disables it. A missing setting (null) counts as enabled.
        if ((logEnabled = (Boolean) SettingsStore.load(new Z7Setting((short) 0, 0, 8))) != null && !logEnabled) {
            response.setValue(0, new AttachmentList());
            Logger.info("Log downloading is disabled");
        } else {
            switch (requestSettings.getInt(0, -1)) {
                case 0: {
                    final AttachmentList list;
                    (list = new AttachmentList()).add(new Integer(1));
                    response.setValue(0, list);
                    // Lists have no object size, so the reported size is 0.
                    sizeOut[0] = 0;
                    break;
                }
                case 1: {
                    Logger.info("Get log list");
                    final AttachmentList attachmentList = new AttachmentList();
                    final ConnectorSettings logInfo;
                    (logInfo = new ConnectorSettings()).setValue(0, "J2ME_CLIENT_LOG");
                    logInfo.setValue(1, new Integer(getLogSize()));
                    logInfo.setValue(2, new Date());
                    logInfo.setValue(3, "text/plain");
                    attachmentList.add(logInfo);
                    if ((result = Result.SUCCESS) != Result.SUCCESS) {
                        Logger.debug("Failed to get the list of log files with error:" + result);
                    }
                    else {
                        response.setValue(0, attachmentList);
                    }
                    sizeOut[0] = 0;
                    break;
                }
                case 2: {
                    response.setValue(0, "J2ME_CLIENT_LOG");
                    response.setValue(1, new Integer(getLogSize()));
                    response.setValue(2, new Date());
                    result = Result.SUCCESS;
                    Logger.info("Get log summary");
                    if (result != Result.SUCCESS) {
                        Logger.debug("Failed to get the file info with error:" + result);
                    }
                    else {
                        final Integer size = (Integer) response.getObject(1);
                        // Size is the character count of the log tag, not the UTF-8 byte count.
                        // Non-ASCII text makes the byte stream longer.
                        sizeOut[0] = size.intValue();
                        Logger.info("Relay requested object info for object " + (String) response.getObject(0) + " with size" + size.intValue());
                    }
                    break;
                }
                default:
                    return Result.UNSUPPORTED;
            }
        }
        resultOut[0] = response;
        return result;
    }

    /**
     * Returns one chunk of the log text for request types 2 to 6, prefixed with account addresses
     * and emails. Other types return success without filling the outputs.
     */
    public final Result getObjectData(final Object request, final int offset, final int length, final byte[][] dataOut, final int[] sizeOut, final boolean[] lastChunkOut) {
        final Boolean logEnabled;
        if ((logEnabled = (Boolean) SettingsStore.load(new Z7Setting((short) 0, 0, 8))) != null && !logEnabled) {
            return Result.FAILED;
        }
        final ConnectorSettings requestSettings;
        switch ((requestSettings = (ConnectorSettings) request).getInt(0, -1)) {
            default:
                return Result.SUCCESS;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Logger.info("Get log data");
                final StringBuffer sb = new StringBuffer();
                final Settings settings = AccountManager.getSettings();
                final ElementArray elements = settings.accountStore.getAccountList().elements();
                while (elements.hasNext()) {
                    final Account next = (Account) elements.next();
                    sb.append("7TP:" + next.address + " email:" + next.email + "\n");
                }
                sb.append(Logger.getInstance().getTag());
                return encodeUtf8Chunk(sb.toString(), offset, length, dataOut, sizeOut, lastChunkOut);
            case 0:
            case 1:

                return Result.UNSUPPORTED;
        }
    }

    public final Result getSuccess() {
        return Result.SUCCESS;
    }

    private static int getLogSize() {
        return Logger.getInstance().getTag().length();
    }

    /**
     * offset and length count characters, not bytes. Every chunk, not only the first, gets a
     * 3-byte BOM. For example, 10 ASCII chars give size 13.
     */
    private static Result encodeUtf8Chunk(final String text, final int offset, final int length, final byte[][] dataOut, final int[] sizeOut, final boolean[] lastChunkOut) {
        Result result = Result.SUCCESS;
        lastChunkOut[0] = true;
        // An offset at or past the end, or a negative value, gives an empty buffer, size 0 and
        // FAILED, with lastChunkOut left true.
        if (text != null && text.length() > offset && offset >= 0 && length >= 0) {
            byte[] bytes;
            try {
                if (text.length() <= offset + length) {
                    lastChunkOut[0] = true;
                    bytes = text.substring(offset, text.length()).getBytes("UTF-8");
                }
                else {
                    lastChunkOut[0] = false;
                    bytes = text.substring(offset, offset + length).getBytes("UTF-8");
                }
            }
            catch (UnsupportedEncodingException ex) {
                return Result.FAILED;
            }
            dataOut[0] = new byte[bytes.length + 3];
            // UTF-8 byte order mark
            dataOut[0][0] = -17;
            dataOut[0][1] = -69;
            dataOut[0][2] = -65;
            System.arraycopy(bytes, 0, dataOut[0], 3, bytes.length);
            sizeOut[0] = dataOut[0].length;
            return result;
        }
        sizeOut[0] = 0;
        dataOut[0] = new byte[0];
        return Result.FAILED;
    }
}
