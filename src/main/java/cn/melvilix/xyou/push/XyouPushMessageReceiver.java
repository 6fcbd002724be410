/*
 * Receives push SDK callbacks and forwards three of them to XyouApplication.getPushHandler as
 * Messages. A successful registration is sent as what 1 with the registration id, an arrived
 * notification as what 2, and a clicked notification as what 3, both with the MiPushMessage. A
 * click also starts MainActivity with the message under key_message. The other callbacks only
 * record the last reported id, alias, account, topic and accept-time range in instance fields.
 */
package cn.melvilix.xyou.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import cn.melvilix.xyou.XyouApplication;
import cn.melvilix.xyou.ui.MainActivity;
import cn.melvilix.xyou.utils.LogUtil;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Push SDK receiver. Register success, notification arrival and notification click are forwarded
 * as Messages with what 1, 3 and 2 (see each method) to XyouApplication.getPushHandler().
 */
public class XyouPushMessageReceiver extends PushMessageReceiver
{
    private static final String TAG = "XyouPushMessageReceiver";
    /**
     * Last values taken from successful command results or pass-through messages.
     */
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) 
    {
        LogUtil.error(TAG, "onReceiveRegisterResult is called." + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument, or null when there is none. For a register command, this is
        // the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if (MiPushClient.COMMAND_REGISTER.equals(command))
        {
            // Only a successful registration is forwarded; a failure sends nothing to the handler.
            if (message.getResultCode() == ErrorCode.SUCCESS)
            {
                mRegId = cmdArg1;
                // A what of 1 carries the registration id string as obj.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = mRegId;
                XyouApplication.getPushHandler().sendMessage(msg);
            }
        } 
    }
    
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) 
    {
        LogUtil.error(TAG, "onCommandResult is called." + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // The second argument is used only by the accept-time command, where the two arguments
        // fill mStartTime and mEndTime.
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Each branch updates its field only on success. An unknown command or a failed result
        // leaves every field as it was.
        if (MiPushClient.COMMAND_REGISTER.equals(command))
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mRegId = cmdArg1;
            }
        }
        else if (MiPushClient.COMMAND_SET_ALIAS.equals(command))
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mAlias = cmdArg1;
            }
        }
        else if (MiPushClient.COMMAND_UNSET_ALIAS.equals(command))
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                // Unset commands also store their argument, so mAlias, mAccount and mTopic hold
                // the last value that was set or unset.
                mAlias = cmdArg1;
            }
        }
        else if (MiPushClient.COMMAND_SET_ACCOUNT.equals(command)) 
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mAccount = cmdArg1;
            }
        } 
        else if (MiPushClient.COMMAND_UNSET_ACCOUNT.equals(command)) 
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mAccount = cmdArg1;
            }
        } 
        else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) 
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mTopic = cmdArg1;
            }
        } 
        else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) 
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mTopic = cmdArg1;
            }
        } 
        else if (MiPushClient.COMMAND_SET_ACCEPT_TIME.equals(command)) 
        {
            if (message.getResultCode() == ErrorCode.SUCCESS) 
            {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;

            }
        } 
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) 
    {
        LogUtil.error(TAG, "onReceivePassThroughMessage is called." + message.toString());
        // A non-empty topic takes precedence, and the alias is stored only when the topic is
        // empty. The payload itself is only logged.
        if (!TextUtils.isEmpty(message.getTopic())) 
        {
            mTopic = message.getTopic();
        } 
        else if (!TextUtils.isEmpty(message.getAlias())) 
        {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) 
    {
        LogUtil.debug(TAG, "onNotificationMessageClicked is called." + message.toString());
        // The handler gets what 3 with the clicked MiPushMessage before the activity is started.
        Message msg = new Message();
        msg.what = 3;
        msg.obj = message;
        XyouApplication.getPushHandler().sendMessage(msg);
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets an activity be started from the receiver's context. SINGLE_TOP reuses a
        // MainActivity already at the top instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        // The message is passed whole as a Serializable, which MainActivity can read back under
        // key_message.
        bundle.putSerializable( "key_message", message);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) 
    {
        LogUtil.debug(TAG, "onNotificationMessageArrived is called." + message.toString());
        // A what of 2 carries the arrived MiPushMessage, and no activity is started for an
        // arrival.
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message;
        XyouApplication.getPushHandler().sendMessage(msg);
    }
}
