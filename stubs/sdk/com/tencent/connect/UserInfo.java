/*
 * Stand-in for the QQ SDK (not served by any registry): QQ's user-info service. It answers as the
 * service does, from the token it was given: a nickname and picture addresses worked out from the
 * openid, and a gender. A token that was never signed in gets an error.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token.accessToken == null || token.openId == null) {
            listener.onError(new UiError(100030, "not signed in"));
            return;
        }
        String picture = "http://localhost/qq/" + token.openId + "/";
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("nickname", "qq-" + token.openId)
                    .put("gender", (token.openId.hashCode() & 1) == 0 ? "男" : "女")
                    .put("figureurl_qq_1", picture + 40).put("figureurl_qq_2", picture + 100));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage()));
        }
    }
}
