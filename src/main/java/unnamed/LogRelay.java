/*
 * Serves the client log to a relay in two steps. getObject answers a request whose settings key 0
 * picks a kind of information: 0 gives a one-entry list, 1 gives a one-item attachment list, and 2
 * gives a name, size and date summary. getObjectData then returns byte ranges of the same log for
 * request kinds 2 to 6. Both methods first read a stored setting and refuse, or return an empty
 * list, when it is false; getObject also refuses while roaming. Results and sizes go back through
 * index 0 of caller-supplied out arrays, and the log bytes are rebuilt from account data and
 * logger text on every call.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class LogRelay {
    /**
     * Returns ROAMING or NOT_SUPPORTED without writing resultOut; on every other path resultOut[0]
     * receives the response map. sizeOut[0] is set to 0 for kinds 0 and 1, set to the log size for
     * kind 2, and left untouched when logging is disabled.
     */
    public final Result getObject(final Object request, final int[] sizeOut, final Object[] resultOut) {
        if (Config.isRoaming()) {
            Logger.info("Log downloading is not allowed from this device because the device is roaming.");
            return Result.ROAMING;
        }
        final ConnectorSettings requestSettings = (ConnectorSettings) request;
        final ConnectorSettings response = new ConnectorSettings();
        Result result = Result.OK;
        Boolean logEnabled;
        // A missing setting (null) counts as enabled. Only an explicit false yields an empty list
        // under key 0, and the result is still OK.
        if ((logEnabled = (Boolean) SettingsStore.get(new Z7Setting((short) 0, 0, 8))) != null && !logEnabled.booleanValue()) {
            response.put(0, new ObjectSet());
            Logger.info("Log downloading is disabled");
        } else {
            // A request without key 0 reads as -1 and falls through to NOT_SUPPORTED.
            switch (requestSettings.getInt(0, -1)) {
                case 0: {
                    final ObjectSet list;
                    (list = new ObjectSet()).add(new Integer(1));
                    response.put(0, list);
                    sizeOut[0] = 0;
                    break;
                }
                case 1: {
                    Logger.info("Get log list");
                    final ObjectSet attachmentList = new ObjectSet();
                    final ConnectorSettings logInfo;
                    (logInfo = new ConnectorSettings()).put(0, "J2ME_CLIENT_LOG");
                    // The size counts the BOM-prefixed bytes, the same units that getObjectData
                    // offsets use.
                    logInfo.put(1, new Integer(getLogSize()));
                    logInfo.put(2, new Date());
                    logInfo.put(3, "text/plain");
                    attachmentList.add(logInfo);
                    if ((result = Result.OK) != Result.OK) {
                        Logger.debug("Failed to get the list of log files with error:" + result);
                    }
                    else {
                        response.put(0, attachmentList);
                    }
                    sizeOut[0] = 0;
                    break;
                }
                case 2: {
                    response.put(0, "J2ME_CLIENT_LOG");
                    response.put(1, new Integer(getLogSize()));
                    response.put(2, new Date());
                    result = Result.OK;
                    Logger.info("Get log summary");
                    if (result != Result.OK) {
                        Logger.debug("Failed to get the file info with error:" + result);
                    }
                    else {
                        // Key 1 was stored as an Integer a few lines above, so this cast holds.
                        final Integer size = (Integer) response.get(1);
                        sizeOut[0] = size.intValue();
                        Logger.info("Relay requested object info for object " + (String) response.get(0) + " with size" + size.intValue());
                    }
                    break;
                }
                default:
                    return Result.NOT_SUPPORTED;
            }
        }
        resultOut[0] = response;
        return result;
    }

    /**
     * Uses the same setting check as getObject, but a false value returns FAILURE here. Kinds 0
     * and 1 are NOT_SUPPORTED; unknown kinds return OK without writing any out array.
     */
    public final Result getObjectData(final Object request, final int offset, final int length, final byte[][] dataOut, final int[] sizeOut, final boolean[] lastChunkOut) {
        final Boolean logEnabled;
        if ((logEnabled = (Boolean) SettingsStore.get(new Z7Setting((short) 0, 0, 8))) != null && !logEnabled.booleanValue()) {
            return Result.FAILURE;
        }
        final ConnectorSettings requestSettings;
        switch ((requestSettings = (ConnectorSettings) request).getInt(0, -1)) {
            default:
                return Result.OK;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Logger.info("Get log data");
                // Offsets index the full BOM-prefixed array, which is rebuilt on each call.
                // Successive chunks therefore come from separate snapshots of the log text.
                return encodeUtf8Chunk(logBytes(), offset, length, dataOut, sizeOut, lastChunkOut);
            case 0:
            case 1:

                return Result.NOT_SUPPORTED;
        }
    }

    public final Result getSuccess() {
        return Result.OK;
    }

    /**
     * Builds the whole byte array only to take its length.
     */
    private static int getLogSize() {
        return logBytes().length;
    }

    /**
     * The log as sent: account addresses and emails, then the log text, in UTF-8 after one 3-byte
     * BOM. Sizes, offsets and lengths count these bytes; 10 ASCII chars give size 13.
     */
    private static byte[] logBytes() {
        final StringBuffer sb = new StringBuffer();
        final ElementArray elements = AccountManager.getSettings().accounts.list();
        while (elements.hasNext()) {
            final Account next = (Account) elements.next();
            sb.append("7TP:" + next.address + " email:" + next.email + "\n");
        }
        sb.append(Logger.getInstance().getLogText());
        byte[] text;
        try {
            text = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // This fallback uses the platform default encoding, so for non-ASCII text the byte
            // count can differ from the UTF-8 count.
            text = sb.toString().getBytes();
        }
        final byte[] bytes = new byte[text.length + 3];
        // UTF-8 byte order mark
        bytes[0] = -17;
        bytes[1] = -69;
        bytes[2] = -65;
        System.arraycopy(text, 0, bytes, 3, text.length);
        return bytes;
    }

    /**
     * Copies data[offset, min(offset+length, data.length)) into dataOut[0]. Example: 13 bytes,
     * offset 10, length 5 gives end 13, a 3-byte chunk and lastChunk true. Offset 13 or a negative
     * offset gives FAILURE, size 0, an empty array and lastChunk true. Length 0 at offset 5 gives
     * OK with an empty chunk and lastChunk false.
     */
    private static Result encodeUtf8Chunk(final byte[] data, final int offset, final int length, final byte[][] dataOut, final int[] sizeOut, final boolean[] lastChunkOut) {
        lastChunkOut[0] = true;
        if (data.length > offset && offset >= 0 && length >= 0) {
            // Clamps the end to the array length, so a request that runs past the end returns only
            // the remaining bytes.
            final int end = data.length <= offset + length ? data.length : offset + length;
            lastChunkOut[0] = end == data.length;
            dataOut[0] = new byte[end - offset];
            System.arraycopy(data, offset, dataOut[0], 0, dataOut[0].length);
            sizeOut[0] = dataOut[0].length;
            return Result.OK;
        }
        sizeOut[0] = 0;
        dataOut[0] = new byte[0];
        return Result.FAILURE;
    }
}
