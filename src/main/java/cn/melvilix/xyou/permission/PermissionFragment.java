/*
 * Headless fragment that performs one runtime permission request for PermissionUtils. newInstance
 * stores the permission list and the request code in the fragment's arguments. attach keeps the
 * callback and adds the fragment to the activity, and the request is sent in onActivityCreated on
 * Android M and later. The result becomes onAllGranted or onPermissionDenied, and the fragment
 * then removes itself.
 */
package cn.melvilix.xyou.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class PermissionFragment extends Fragment
{
    /**
     * Set only by attach and not stored in the arguments.
     */
    private PermissionCallback callback;
    /**
     * The requested list, reported as denied when the result holds no permissions.
     */
    private ArrayList<String> permissions;

    public static PermissionFragment newInstance(ArrayList<String> permissions) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putInt("request_code", 0x6e);
        args.putStringArrayList("request_permissions", permissions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The activity class name is used as the tag. Because commit is asynchronous, the request goes
     * out later, in onActivityCreated.
     */
    public void attach(Activity activity, PermissionCallback callback) {
        this.callback = callback;
        activity.getFragmentManager()
                .beginTransaction()
                .add(this, activity.getClass().getName())
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        permissions = getArguments().getStringArrayList("request_permissions");
        // Nothing is requested for a null or empty list, or below M.
        if (permissions != null && permissions.size() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), getArguments().getInt("request_code"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback == null) return;
        if (requestCode == 0x6e) {
            // An empty result array reports every requested permission as denied, with alwaysDeny
            // true.
            if (permissions.length > 0) {
                boolean denied = false;
                List<String> deniedList = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                        deniedList.add(permissions[i]);
                    }
                }
                if (denied) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the first denied permission is checked. If a rationale would still
                        // be shown, the denial is reported as temporary; otherwise it is reported
                        // as permanent.
                        if (shouldShowRequestPermissionRationale(deniedList.get(0))) {
                            callback.onPermissionDenied(deniedList, false);
                        } else {
                            callback.onPermissionDenied(deniedList, true);
                        }
                    }
                } else {
                    callback.onAllGranted();
                }
            } else {
                callback.onPermissionDenied(this.permissions, true);
            }
        }
        // The fragment removes itself after each result, so the next request adds a new one.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
    }
}
