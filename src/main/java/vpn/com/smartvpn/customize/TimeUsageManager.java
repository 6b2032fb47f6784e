/*
 * Meters a time allowance kept encrypted in SecureStorage under "TimeUsage" as "remaining:start"
 * seconds, plus a "TimeLastPoint" heartbeat written by saveLastPoint. initUsage seeds the free
 * allowance once. syncUsage charges any pending time, restarts counting from now and schedules
 * alarms, and pauseUsage charges and stops counting. hasRemainingUsage and loadUsage read without
 * writing. Every write goes through writeUsage and every read through readUsage, which share the
 * time-usage key. Alarms reach TimeUsageService with Type 0 as the warning (request code 67) and
 * Type 1 as the expiry (request code 68).
 */
package vpn.com.smartvpn.customize;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import vpncore.SecureStorage;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TimeUsageManager {
    /**
     * Cancelling works only if the PendingIntent matches the one scheduleAlarm built, so the
     * request code and target service must stay the same as there.
     */
    public static void cancelUsageAlarm(int type, int reqCode, Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, TimeUsageService.class);
            intent.putExtra("Type", type);

            PendingIntent pendingIntent = PendingIntent.getService(context, reqCode, intent, PendingIntent.FLAG_IMMUTABLE);

            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the balance without touching startTime, so a running session keeps counting from its
     * original start. A missing or unreadable record starts from 0.
     */
    public static void addUsage(Context context, long seconds) {
        try {
            TimeUsageRecord usage = readUsage(context);
            if (usage == null) {
                usage = new TimeUsageRecord(0, 0);
            }

            usage.remainingSeconds += seconds;
            writeUsage(usage, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds only when the "TimeUsage" key is absent. A stored record that fails to decrypt is
     * therefore not reseeded.
     */
    public static void initUsage(Context context) {
        try {
            SecureStorage secureStorage = SecureStorage.open(context);
            if (secureStorage.get("TimeUsage") == null) {
                addUsage(context, VpnUtils.getFreeUsageSeconds(context));
            }
            secureStorage.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void syncUsage(Context context) {
        TimeUsageRecord usage = readUsage(context);
        if (usage == null) {
            usage = new TimeUsageRecord(0, 0);
        }
        if (usage.startTime != 0) {
            // Charging stops at the last heartbeat when it is newer than startTime, otherwise at
            // now. Example: start 1000, last point 1600, now 5000, remaining 3600 gives 3600 - 600
            // = 3000. Time after the last heartbeat is not charged.
            usage.remainingSeconds -= (readLastPoint(context) > usage.startTime ? readLastPoint(context) : nowSeconds())
                    - usage.startTime;

            if (usage.remainingSeconds < 0) {
                usage.remainingSeconds = 0;
            }
        }

        // startTime is reset after charging, so the stored remaining value equals what is actually
        // left. scheduleWarnings can then use getRemainingSeconds directly.
        usage.startTime = nowSeconds();
        writeUsage(usage, context);
        scheduleWarnings(usage.getRemainingSeconds(), context);
    }

    /**
     * Alarms are cancelled even when no record exists. A record with startTime 0 is already
     * paused, so returning early avoids charging twice.
     */
    public static void pauseUsage(Context context) {
        try {
            cancelAllAlarms(context);
            TimeUsageRecord usage = readUsage(context);
            if (usage == null) {
                return;
            }
            if (usage.startTime == 0) {
                return;
            }

            usage.remainingSeconds -= nowSeconds() - usage.startTime;
            if (usage.remainingSeconds < 0) {
                usage.remainingSeconds = 0;
            }

            // startTime 0 marks the record as paused, so computeRemaining and the elapsed checks
            // elsewhere stop subtracting time.
            usage.startTime = 0;
            writeUsage(usage, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasRemainingUsage(Context context) {
        TimeUsageRecord usage = readUsage(context);
        if (usage == null) {
            usage = new TimeUsageRecord(0, 0);
        }

        long elapsedSeconds = 0;
        if (usage.startTime != 0) {
            // Uses the same heartbeat-or-now rule as syncUsage but writes nothing. With no record,
            // 0 < 0 is false, so usage counts as exhausted.
            elapsedSeconds = (readLastPoint(context) > usage.startTime ? readLastPoint(context) : nowSeconds()) - usage.startTime;
        }

        return elapsedSeconds < usage.remainingSeconds;
    }

    public static TimeUsageRecord loadUsage(Context context) {
        TimeUsageRecord result = readUsage(context);

        return result == null ? new TimeUsageRecord(0, 0) : result;
    }


    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns null for a missing or empty entry, a decrypt failure, fewer than two tokens, or a
     * number that fails to parse.
     */
    private static TimeUsageRecord readUsage(Context context) {
        if (context == null) {
            return null;
        }

        try {
            SecureStorage secureStorage = SecureStorage.open(context);
            String base64Encrypted = secureStorage.get("TimeUsage");
            secureStorage.close();

            if (base64Encrypted == null || base64Encrypted.isEmpty()) {
                return null;
            }

            byte[] encrypted = Base64.decode(base64Encrypted, Base64.DEFAULT);

            byte[] decrypted = CryptoHelper.decryptAesEcb(encrypted, encrypted.length, CryptoHelper.getTimeUsageKey());
            if (decrypted == null || decrypted.length == 0) {
                return null;
            }

            String serialized = new String(decrypted, 0, decrypted.length);
            String[] tokens = serialized.split(":");
            if (tokens.length < 2) {
                return null;
            }

            // The first token is remaining seconds and the second is startTime, matching the
            // "%s:%s" order in writeUsage.
            return new TimeUsageRecord(Long.parseLong(tokens[0]), Long.parseLong(tokens[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only the five checked crypto exceptions are caught. Errors such as a NumberFormatException
     * from a corrupt value reach the caller, unlike in readUsage. An absent entry gives 0, which
     * never exceeds a real startTime.
     */
    public static int readLastPoint(Context context) {
        try {
            SecureStorage secureStorage = SecureStorage.open(context);
            String base64Encrypted = secureStorage.get("TimeLastPoint");
            secureStorage.close();

            if (base64Encrypted == null) {
                return 0;
            }

            byte[] encrypted = Base64.decode(base64Encrypted, Base64.DEFAULT);
            byte[] decrypted = CryptoHelper.decryptAesEcb(encrypted, encrypted.length, CryptoHelper.getTimeUsageKey());

            return Integer.parseInt(new String(decrypted));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Sets a warning 320 seconds before the end and an expiry at the end. Example: 1000 seconds
     * left gives a warning at now+680 s and an expiry at now+1000 s. Below 320 seconds only the
     * expiry is set.
     */
    static void scheduleWarnings(long remainingSeconds, Context context) {
        if (context == null) {
            return;
        }

        try {
            if (remainingSeconds >= 320) {
                scheduleAlarm(0, System.currentTimeMillis() + (remainingSeconds - 320) * 1000, 67, context);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }

        // Alarm for the moment the time runs out

        try {
            scheduleAlarm(1, System.currentTimeMillis() + remainingSeconds * 1000, 68, context);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static boolean writeUsage(TimeUsageRecord usage, Context context) {
        if (usage == null || context == null) {
            return false;
        }

        try {
            // The field order here must stay in step with the token parsing in readUsage.
            String serialized = String.format("%s:%s", usage.remainingSeconds, usage.startTime);
            byte[] serializedBytes = serialized.getBytes();

            byte[] encrypted = CryptoHelper.encryptAesEcb(serializedBytes, serializedBytes.length, CryptoHelper.getTimeUsageKey());
            String base64 = Base64.encodeToString(encrypted, Base64.DEFAULT);

            SecureStorage secureStorage = SecureStorage.open(context);
            secureStorage.put("TimeUsage", base64);
            secureStorage.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The heartbeat that syncUsage and hasRemainingUsage use as the charging cut-off.
     * V2RayWatcherService writes it periodically while connected.
     */
    public static void saveLastPoint(Context context) {
        String serialized = String.valueOf(nowSeconds());

        try {
            byte[] serializedBytes = serialized.getBytes();
            byte[] encrypted = CryptoHelper.encryptAesEcb(serializedBytes, serializedBytes.length, CryptoHelper.getTimeUsageKey());
            String base64 = Base64.encodeToString(encrypted, Base64.DEFAULT);

            SecureStorage secureStorage = SecureStorage.open(context);
            secureStorage.put("TimeLastPoint", base64);
            secureStorage.close();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    public static void scheduleAlarm(int type, long when, int reqCode, Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, TimeUsageService.class);
            intent.putExtra("Type", type);

            PendingIntent pendingIntent = PendingIntent.getService(context, reqCode, intent, PendingIntent.FLAG_IMMUTABLE);

            // RTC_WAKEUP uses wall-clock time. Calling getService again with the same request code
            // and target returns the same PendingIntent, so set replaces an earlier alarm instead
            // of adding a second one.
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request codes 67 and 68 must match those used when scheduling, or the alarms survive.
     */
    public static void cancelAllAlarms(Context context) {
        try {
            cancelUsageAlarm(0, 67, context);
            cancelUsageAlarm(1, 68, context);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void scheduleUsageAlarms(Context context, TimeUsageRecord usage) {
        if (context == null) {
            return;
        }

        try {
            // Unlike scheduleWarnings, this uses computeRemaining, so time elapsed in the running
            // session is subtracted, and the threshold is 300 seconds. Example: 1000 remaining,
            // started 100 s ago gives 900, so the warning is at now+600 s and the expiry at
            // now+900 s.
            if (usage.computeRemaining() > 300) {
                scheduleAlarm(0, System.currentTimeMillis() + (usage.computeRemaining() - 300) * 1000, 67, context);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }

        // Alarm for the moment the time runs out
        try {
            scheduleAlarm(1, System.currentTimeMillis() + usage.computeRemaining() * 1000, 68, context);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
