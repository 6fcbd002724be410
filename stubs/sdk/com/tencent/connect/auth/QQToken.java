/* Stand-in for the QQ SDK (not served by any registry): the signed-in QQ user's token. */
package com.tencent.connect.auth;

public class QQToken {

    public String accessToken;
    public String expiresIn;
    public String openId;
}
