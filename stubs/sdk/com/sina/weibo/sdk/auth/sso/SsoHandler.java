/*
 * Stand-in for the Weibo SDK (not served by any registry). Sign-in hands over to the Weibo app
 * (package com.sina.weibo) with startActivityForResult; without it installed it fails at once.
 * authorizeCallBack reads the answer: RESULT_OK completes with the result's extras, any other
 * result is a cancel.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final int REQUEST_CODE = 32973;
    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        try {
            activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
            return;
        }
        Intent intent = new Intent("com.sina.weibo.auth").setPackage(WEIBO_PACKAGE)
                .putExtra("appKey", authInfo.appKey).putExtra("scope", authInfo.scope);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }
}
