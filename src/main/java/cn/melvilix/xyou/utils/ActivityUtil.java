/*
 * Small helpers that finish an activity at most once and start another activity with optional
 * extras.
 */
package cn.melvilix.xyou.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtil {

    public static void finish(Activity activity) {
        // Skips null activities and ones already finishing, so repeated calls do nothing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static void startActivity(Activity activity, Class<? extends Activity> target, Bundle bundle) {
        Intent intent = new Intent(activity, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }
}
