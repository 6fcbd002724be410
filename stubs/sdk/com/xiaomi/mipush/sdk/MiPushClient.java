/*
 * Stand-in for the MiPush SDK (a push service, not served by any registry): command names, and
 * registration. registerPush answers as the service does: it hands a register command result,
 * whose reg id is worked out from the app id and the device, to the app's PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    public static final String RECEIVE_MESSAGE_ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SET_ACCOUNT = "set-account";
    public static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";
    public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, null, 1, "no app id or key");
        } else {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String regId = UUID.nameUUIDFromBytes((appId + "/" + device).getBytes(StandardCharsets.UTF_8)).toString();
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), ErrorCode.SUCCESS, "");
        }
        context.sendBroadcast(new Intent(RECEIVE_MESSAGE_ACTION).setPackage(context.getPackageName()).putExtra("message", result));
    }
}
