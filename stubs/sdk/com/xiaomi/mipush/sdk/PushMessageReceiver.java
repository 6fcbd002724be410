/*
 * Stand-in for the MiPush SDK (a push service, not served by any registry). No push server
 * exists, so no message arrives by itself (only MiPushClient.registerPush answers); a broadcast
 * to the receiver carrying "message" (a
 * MiPushCommandMessage or MiPushMessage) and, for a message, "event" ("arrived", "clicked" or none
 * for pass-through) is dispatched to the matching method.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra("message");
        if (message instanceof MiPushCommandMessage) {
            MiPushCommandMessage command = (MiPushCommandMessage) message;
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) onReceiveRegisterResult(context, command);
            onCommandResult(context, command);
        } else if (message instanceof MiPushMessage) {
            String event = intent.getStringExtra("event");
            if ("arrived".equals(event)) onNotificationMessageArrived(context, (MiPushMessage) message);
            else if ("clicked".equals(event)) onNotificationMessageClicked(context, (MiPushMessage) message);
            else onReceivePassThroughMessage(context, (MiPushMessage) message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }
}
