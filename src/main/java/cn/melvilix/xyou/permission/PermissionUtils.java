/*
 * Static helpers for runtime permissions. requestPermissions splits the array into held and
 * missing permissions, calls onAllGranted directly when nothing is missing, and otherwise starts a
 * PermissionFragment for the missing ones. Below Android M, every permission counts as granted.
 */
package cn.melvilix.xyou.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionUtils {

    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // Null or empty input returns without calling the callback.
        if (permissions == null || permissions.length == 0) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && callback != null) {
            callback.onAllGranted();
            return;
        }

        ArrayList<String> hasPermissions = new ArrayList<>();
        ArrayList<String> nonePermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (hasPermission(activity.getApplicationContext(), permission)) {
                hasPermissions.add(permission);
            } else {
                nonePermissions.add(permission);
            }
        }
        if (nonePermissions.size() == 0) {
            if (callback != null) callback.onAllGranted();
        } else {
            // Only the missing permissions go to the fragment. For example, with {READ, WRITE} and
            // READ already held, only WRITE is requested.
            PermissionFragment.newInstance(nonePermissions)
                    .attach(activity, callback);
        }
    }

    public static void markPermissionRequested(Context context) {
        PermissionPrefs.setRequested(context, true);
    }

    public static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
