/*
 * Thin wrapper over one private SharedPreferences file. Each put or remove opens its own editor
 * and applies at once, so changing several keys is not atomic.
 */
package branotia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store. Writes are applied to the in-memory copy at once, so a reader on
 * another thread sees them straight away.
 */
public class PreferenceStore {

    public static final String PREFS_NAME = "branotia_prefs";

    /**
     * Public, so callers can reach the raw preferences; it always refers to the same named file.
     */
    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // MODE_PRIVATE limits the file to this app, and every store built with this name within
        // the process sees the same data.
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background and reports no failure to the caller.
        preferences.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
