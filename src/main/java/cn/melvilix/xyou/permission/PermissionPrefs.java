package cn.melvilix.xyou.permission;

import android.content.Context;

import cn.melvilix.xyou.utils.SettingStore;

public class PermissionPrefs {

    /** Records whether the permissions have been asked for once. */
    public static void setRequested(Context context, boolean requested) {
        SettingStore.getInstance().putBoolean(SettingStore.KEY_PERMISSION_ASKED, requested);
    }
}
