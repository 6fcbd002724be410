/*
 * Keeps app settings as key-value pairs in one private preferences file, reached through one
 * lazily built instance holding the application context from DeviceUtils. Reads return the given
 * default when a key is absent.
 */
package cn.melvilix.xyou.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings kept in the app's shared preferences.
 */
public class SettingStore {

    public static final String storagePathKey = "storagePath";
    public static final String KEY_PERMISSION_ASKED = "permissionAsked";

    private static SettingStore instance;
    private final SharedPreferences prefs;

    private SettingStore(Context context) {
        prefs = context.getSharedPreferences("xyou_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingStore getInstance() {
        if (instance == null) {
            // Built on the first call under the class lock, so concurrent first callers share one
            // instance.
            instance = new SettingStore(DeviceUtils.getAppContext());
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but a get made right after already sees the new
        // value.
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
