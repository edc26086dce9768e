// Stand-in for the door lock, a device these machines lack (see README).
package lockstandin;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the door lock, a Bluetooth LE device these machines lack. It answers each frame
 * the app writes (two byte command id, then fields of one byte key, one byte length and the
 * value) with a reply frame of the same id, from its own state: battery level, a clock that starts
 * five minutes behind the phone's, the passwords it holds, a ROM version, a log of records with
 * rising indexes, and a one-time session token. ShadowLockGatt and ShadowLockScanner put it on
 * Robolectric's Bluetooth.
 *
 * The server's commands it accepts are an operation letter ('T' time, 'K' open, 'P' password),
 * the lock's six mac bytes, then the operation's data: the key id for 'K', the password's text
 * for 'P'.
 */
public final class StandInLock {
    public static final String MAC = "D4:36:39:4C:0A:01";
    public static final String WIFI_MAC = "D4:36:39:4C:0A:02";
    public static final String ROM_TEXT = "1.2.3";
    static final int MAX_LOGS_PER_FRAME = 5;
    static final int RESULT_OK = 0, TOKEN_INVALID = 1, CMD_INVALID = 2, CMD_UNSUPPORTED = 3;
    static final byte LOG_OPEN = 1, LOG_SYNC_TIME = 2, LOG_SYNC_PWD = 3;
    private static final byte[] ROM = {3, 2, 1};
    private static final SecureRandom RANDOM = new SecureRandom();

    private static int power;
    private static long clockOffsetMs;
    private static List<String> passwords;
    private static List<byte[]> logs;
    private static long nextLogIndex;
    private static byte[] sessionToken;

    static {
        reset();
    }

    private StandInLock() {
    }

    /**
     * Back to the lock as it comes: 76 %, two passwords, seven log records from index 1.
     */
    public static synchronized void reset() {
        power = 76;
        clockOffsetMs = -5 * 60 * 1000L;
        passwords = new ArrayList<>(Arrays.asList("123456", "654321"));
        logs = new ArrayList<>();
        nextLogIndex = 1;
        sessionToken = null;
        for (int i = 0; i < 7; i++) {
            addLog(LOG_OPEN);
        }
    }

    public static synchronized void setPower(int percent) {
        power = percent;
    }

    public static synchronized int logCount() {
        return logs.size();
    }

    static synchronized byte[] answer(byte[] frame) {
        int cmdId = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
        Map<Integer, byte[]> fields = new HashMap<>();
        for (int i = 2; i + 1 < frame.length; i += 2 + (frame[i + 1] & 0xFF)) {
            fields.put(frame[i] & 0xFF, Arrays.copyOfRange(frame, i + 2, i + 2 + (frame[i + 1] & 0xFF)));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(cmdId >> 8);
        reply.write(cmdId);
        if (cmdId == 22) {
            boolean tokenOk = sessionToken != null && Arrays.equals(sessionToken, fields.get(0));
            sessionToken = null;
            if (!tokenOk) {
                return field(reply, 1, (byte) TOKEN_INVALID);
            }
        }
        switch (cmdId) {
            case 1:
                sessionToken = new byte[4];
                RANDOM.nextBytes(sessionToken);
                field(reply, 1, (byte) RESULT_OK);
                return field(reply, 2, sessionToken);
            case 3:
                if (!accepts(fields.get(3), 'K', fields.get(2))) {
                    return field(reply, 1, (byte) CMD_INVALID);
                }
                addLog(LOG_OPEN);
                return field(reply, 1, (byte) RESULT_OK);
            case 9:
                field(reply, 1, (byte) RESULT_OK);
                return field(reply, 2, (byte) (passwords.size() >> 8), (byte) passwords.size());
            case 10: {
                byte[] cmd = fields.get(2);
                if (cmd == null || cmd.length <= 7 || !accepts(cmd, 'P', Arrays.copyOfRange(cmd, 7, cmd.length))) {
                    return field(reply, 1, (byte) CMD_INVALID);
                }
                passwords.add(new String(cmd, 7, cmd.length - 7));
                addLog(LOG_SYNC_PWD);
                return field(reply, 1, (byte) RESULT_OK);
            }
            case 12: {
                int result = RESULT_OK;
                if (fields.containsKey(3)) {
                    if (accepts(fields.get(2), 'T', new byte[0])) {
                        clockOffsetMs = toMillis(fields.get(3)) - System.currentTimeMillis();
                        addLog(LOG_SYNC_TIME);
                    } else {
                        result = CMD_INVALID;
                    }
                }
                field(reply, 1, (byte) result);
                return field(reply, 2, lockTime());
            }
            case 14:
                field(reply, 1, (byte) RESULT_OK);
                return field(reply, 2, (byte) power);
            case 16:
                field(reply, 1, (byte) RESULT_OK);
                return field(reply, 2, ROM);
            case 17:
                return logs(reply, toLong(fields.get(2)), (int) toLong(fields.get(3)));
            case 22:
                return field(reply, 1, (byte) RESULT_OK);
            case 55:
                field(reply, 1, (byte) RESULT_OK);
                field(reply, 2, macBytes(WIFI_MAC));
                field(reply, 3, macBytes(MAC));
                return field(reply, 4, ROM);
            default:
                return field(reply, 1, (byte) CMD_UNSUPPORTED);
        }
    }

    private static byte[] logs(ByteArrayOutputStream reply, long fromIndex, int count) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        long min = fromIndex, max = fromIndex - 1;
        int sent = 0, left = 0;
        for (byte[] record : logs) {
            long index = toLong(Arrays.copyOf(record, 4));
            if (index < fromIndex) {
                continue;
            }
            if (sent < Math.min(count, MAX_LOGS_PER_FRAME)) {
                min = sent == 0 ? index : min;
                max = index;
                records.write(record, 0, record.length);
                sent++;
            } else {
                left++;
            }
        }
        field(reply, 1, (byte) RESULT_OK);
        field(reply, 2, longBytes(min, 4));
        field(reply, 3, longBytes(max, 4));
        field(reply, 4, longBytes(left, 4));
        return field(reply, 5, records.toByteArray());
    }

    private static boolean accepts(byte[] cmd, char operation, byte[] data) {
        byte[] expected = new byte[7 + data.length];
        expected[0] = (byte) operation;
        System.arraycopy(macBytes(MAC), 0, expected, 1, 6);
        System.arraycopy(data, 0, expected, 7, data.length);
        return Arrays.equals(expected, cmd);
    }

    private static void addLog(byte type) {
        byte[] record = new byte[11];
        System.arraycopy(longBytes(nextLogIndex++, 4), 0, record, 0, 4);
        record[4] = type;
        System.arraycopy(lockTime(), 0, record, 5, 6);
        logs.add(record);
    }

    private static byte[] lockTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        return new byte[]{(byte) (cal.get(Calendar.YEAR) - 2000), (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND)};
    }

    private static long toMillis(byte[] time) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2000 + time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
        return cal.getTimeInMillis();
    }

    private static byte[] field(ByteArrayOutputStream reply, int key, byte... value) {
        reply.write(key);
        reply.write(value.length);
        reply.write(value, 0, value.length);
        return reply.toByteArray();
    }

    static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static long toLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static byte[] longBytes(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }
}
