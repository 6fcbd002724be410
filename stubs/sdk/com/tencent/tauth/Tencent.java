/*
 * Stand-in for the QQ SDK (not served by any registry). Sign-in and share hand over to the QQ app
 * (package com.tencent.mobileqq) with startActivityForResult; without it installed they fail at
 * once. The QQ app's answer comes back through onActivityResultData: RESULT_OK with the JSON
 * response in the extra "key_response" completes, any other result is a cancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public QQToken getQQToken() {
        return token;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        return handOver(activity, "login", params, 11101, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        handOver(activity, "shareToQQ", params, 10103, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        handOver(activity, "shareToQzone", params, 10104, listener);
    }

    private static int handOver(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed"));
            return -1;
        }
        Intent intent = new Intent("com.tencent.mobileqq." + action).setPackage(QQ_PACKAGE).putExtras(params);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("key_response") == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad response"));
        }
        return true;
    }
}
