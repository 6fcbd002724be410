/*
 * Stand-in for the Weibo SDK (not served by any registry): a sign-in token read from the
 * answer's "uid", "access_token" and "expires_in" (seconds from now).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String uid = "";
    private String token = "";
    private long expiresAt;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken result = new Oauth2AccessToken();
        if (values != null) {
            result.uid = values.getString("uid", "");
            result.token = values.getString("access_token", "");
            try {
                result.expiresAt = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in", "0")) * 1000;
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresAt > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
