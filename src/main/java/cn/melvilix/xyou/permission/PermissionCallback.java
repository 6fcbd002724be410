package cn.melvilix.xyou.permission;

import java.util.List;

/**
 * Receives the outcome of a PermissionUtils.requestPermissions call.
 */
public interface PermissionCallback {
    /**
     * 所有权限均申请通过
     */
    void onAllGranted();

    /**
     * 有权限未申请通过
     * @param permissions 未通过的权限
     * @param alwaysDeny 是否勾选了不再提示
     */
    void onPermissionDenied(List<String> permissions, boolean alwaysDeny);
}
