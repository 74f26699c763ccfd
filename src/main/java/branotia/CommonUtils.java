/*
 * Small static helpers for string checks, logging, file removal and timestamps, used across the
 * SDK.
 */
package branotia;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CommonUtils {

    public static boolean isEmpty(String value) {
        // A null and a zero-length string both count as empty; a string of spaces does not.
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, valueOrDefault(e.getMessage(), ""), e);
    }

    public static void delete(File file) {
        if (file != null) {
            file.delete();
        }
    }

    public static String getTimestamp() {
        // Gives year-month-day, a literal T, hours:minutes:seconds.milliseconds and a numeric zone
        // offset such as +0530, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Constants.APP_LOCALE).format(new Date());
    }
}
