/*
 * Stand-in for the QQ SDK (not served by any registry). QQ's user-info service cannot be had, so
 * the request fails unless the token was signed in, and even then no profile comes: it answers
 * with an error, as when the service is unreachable.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, token.accessToken == null ? "not signed in" : "QQ service unreachable"));
    }
}
