/*
 * Drives the storage permission flow for a BaseActivity. checkAndRequest either reports success at
 * once through activity.onPermissionsGranted or asks for the missing permissions through
 * PermissionUtils. Below Android Q, READ_PHONE_STATE is also checked and requested, but only until
 * the SettingStore flag KEY_PERMISSION_ASKED is set. A denial opens a one-button dialog that
 * either repeats the request or, for a permanent denial, opens the settings screen.
 * hasStoragePermissions and requestStoragePermissions read the same flag, so they pick the same
 * permission set.
 */
package cn.melvilix.xyou.permission;

import android.Manifest;
import android.os.Build;

import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.utils.SettingStore;
import cn.melvilix.xyou.view.DialogHelper;
import cn.melvilix.xyou.view.DialogListener;

import java.util.List;

public class PermissionChecker {
    /**
     * Hosts the request fragment and receives onPermissionsGranted.
     */
    private BaseActivity activity;

    public PermissionChecker(BaseActivity activity) {
        this.activity = activity;
    }


    private void showRationale(String permission, final boolean permanent) {
        // A denial whose first permission is READ_PHONE_STATE counts as success, so the flow goes
        // on without that permission and no dialog is shown.
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            activity.onPermissionsGranted();
            return;
        }
        final DialogHelper dialog = new DialogHelper(activity);
        // The button either opens the settings screen and records the request through
        // markPermissionRequested when the denial is permanent, or it runs
        // requestStoragePermissions again.
        dialog.setup(5, new DialogListener() {
            @Override
            public void onOneButtonClick() {
                dialog.dismiss();
                if (permanent) {
                    activity.openPermissionSettings();
                    PermissionUtils.markPermissionRequested(activity.getApplicationContext());
                } else {
                    requestStoragePermissions();
                }
            }
        });
        dialog.setContent("需要获取《文件读取权限》才能继续游戏！");
        dialog.setOneButtonText("好的，去开启");
        // Back and outside touches are disabled, so the button is the only way out of the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private boolean hasStoragePermissions() {
        // From Q on, only the two storage permissions count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        } else {
            // Before the first request, READ_PHONE_STATE is also required, which matches the set
            // that requestStoragePermissions asks for.
            if(!SettingStore.getInstance().getBoolean(SettingStore.KEY_PERMISSION_ASKED, false)){
                return PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                        && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

            }else { // 已申请过一次后不再检查READ_PHONE_STATE
                return PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    private void requestStoragePermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            if(!SettingStore.getInstance().getBoolean(SettingStore.KEY_PERMISSION_ASKED, false)){
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                };
            }else { // 已申请过一次后不再申请READ_PHONE_STATE
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            }

        }
        // The result arrives later through the callback. On denial, the first denied permission
        // decides the rationale. A null or empty list falls back to READ_EXTERNAL_STORAGE, so the
        // storage dialog still appears.
        PermissionUtils.requestPermissions(activity, permissions,
                new PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        activity.onPermissionsGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> permissions, boolean alwaysDeny) {
                        if (permissions != null && permissions.size() > 0) {
                            showRationale(permissions.get(0), alwaysDeny);
                        } else {
                            showRationale(Manifest.permission.READ_EXTERNAL_STORAGE, alwaysDeny);
                        }
                    }
                });
    }

    public void checkAndRequest() {
        if (hasStoragePermissions()) {
            activity.onPermissionsGranted();
        } else {
            requestStoragePermissions();
            // The flag is set right after the request starts, before its result arrives. A retry
            // from the dialog or any later check below Q therefore leaves out READ_PHONE_STATE.
            SettingStore.getInstance().putBoolean(SettingStore.KEY_PERMISSION_ASKED, true);
        }
    }
}
