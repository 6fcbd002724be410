package cn.melvilix.xyou;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.melvilix.xyou.utils.DeviceUtils;
import cn.melvilix.xyou.utils.LogUtil;
import cn.melvilix.xyou.utils.SettingStore;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * The application. getPushHandler() is the handler that takes push events: what 1 the register id
 * (kept in the "pushRegId" setting), 2 a notice arrived, 3 a notice clicked (MainActivity shows it).
 */
public class XyouApplication extends Application {

    private static Handler pushHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceUtils.init(this);
        MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    }

    public static synchronized Handler getPushHandler() {
        if (pushHandler == null) {
            pushHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        SettingStore.getInstance().putString("pushRegId", String.valueOf(msg.obj));
                    } else {
                        LogUtil.debug("push", (msg.what == 2 ? "arrived: " : "clicked: ") + msg.obj);
                    }
                }
            };
        }
        return pushHandler;
    }
}
