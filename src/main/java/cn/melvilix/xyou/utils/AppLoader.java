/*
 * Sends device and app details to the loading endpoint as a signed POST, then reports the outcome
 * back to the calling BaseActivity. The detail map is built on the first call and reused by every
 * later call, including retries. A failure with code 51 repeats the request, up to three attempts
 * in total, tracked in a static counter. On success, the parsed tagLoginInfor is stored in
 * AppConfig and SettingStore before the activity is told to continue.
 */
package cn.melvilix.xyou.utils;

import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.model.tagLoginInfor;
import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.net.RequestSigner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppLoader {
    /**
     * Counts consecutive code-51 failures across the recursive calls. It is reset to zero on
     * success or once the limit is reached, so a later load starts with its full set of attempts.
     */
    private static int retryCount;
    /**
     * Built lazily once and kept as a static field, so the device values read on the first call
     * are sent unchanged on every later call.
     */
    private static Map<String, Object> deviceParams;

    public static void loadAppConfig(final BaseActivity activity) {

        if (deviceParams == null) {
            deviceParams = new HashMap<>();
            deviceParams.put("Mac", DeviceUtils.getMacAddress());
            deviceParams.put("AppVersionName", DeviceUtils.getAppVersionName());
            deviceParams.put("AppVer", DeviceUtils.getAppVersionCode());
            deviceParams.put("MobileModel", DeviceUtils.getDeviceModel());

            deviceParams.put("Manufacturer", DeviceUtils.getManufacturer());
            deviceParams.put("Channel", AppConfig.channel);
            deviceParams.put("AndroidId", DeviceUtils.getAndroidId());
            deviceParams.put("SysVer", DeviceUtils.getOsVersion());
            // From Android Q onward, the three hardware identifiers are sent as empty strings
            // instead of being read; the keys are present in both branches.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                deviceParams.put("SerialNumber", "");
                deviceParams.put("Imei", "");
                deviceParams.put("Imsi", "");
            }else{
                deviceParams.put("SerialNumber", DeviceUtils.getSerialNumber());
                deviceParams.put("Imei", DeviceUtils.getImei());
                deviceParams.put("Imsi", DeviceUtils.getImsi());
            }
            deviceParams.put("ScreenSize", DeviceUtils.getScreenInches(activity));
            // Height comes first, then width, for example 1920x1080.
            deviceParams.put("ScreenHw", AppConfig.screenHeight+ "x" +AppConfig.screenWidth );
            deviceParams.put("Platform",1);
        }

        HttpClient.getInstance()
                .post("POST", activity, "https://api.sample.example/app/loading", RequestSigner.sign(deviceParams, "YOUR_ENCRYPTION_KEY"),
                        activity.new ApiCallback() {
                            @Override
                            public void onFailure(int code, String msg, RequestSigner requestSigner) {
                                super.onFailure(code, msg, requestSigner);
                                // Only code 51 leads to a retry; other codes get just the base
                                // handling. Trace: the first failure makes the count 1 and calls
                                // again, the second makes it 2 and calls again, and the third
                                // makes it 3, resets it and calls onLoadFailed.
                                if (code == 51) {
                                    retryCount++;
                                    if (retryCount < 3) loadAppConfig(activity);
                                    else {
                                    	// 初始化失败更新UI
                                        retryCount = 0;
                                        activity.onLoadFailed();
                                    }
                                }

                            }

                            @Override
                            public void onSuccess(Object data) {
                                // Clears the counter so that a later load gets its full retries.
                                retryCount = 0;

                                JSONObject dataJsonObj = (JSONObject) data;
                                // GsonUtil returns null when mapping fails, which leads to the
                                // toast branch below.
                                tagLoginInfor loginInfor = GsonUtil.fromJson(dataJsonObj,tagLoginInfor.class);
                                if (loginInfor != null) {
		                            AppConfig.loginInfo = loginInfor;
	                                AppConfig.deviceToken = loginInfor.deviceToken;
                                    SettingStore.getInstance().putString("deviceToken", loginInfor.deviceToken);

                                    // The user token does not come from this response; it is read
                                    // from local settings and is empty if it was never saved.
                                    AppConfig.userToken = SettingStore.getInstance().getString("userToken","");

                                    // After this, onLoadSucceeded runs before the token check.
                                    // onTokenMismatch follows only when the user token is
                                    // non-empty and differs from the setting stored under the
                                    // device token's value as key.
                                    AppConfig.exitUrlList = loginInfor.exitUrlList;
                                    // 初始化成功更新UI
                                    activity.onLoadSucceeded();
                                    // 如果本地记录的token与用户token不一致
                                    if (!TextUtils.equals(SettingStore.getInstance().getString(AppConfig.deviceToken, ""), AppConfig.userToken) && !TextUtils.isEmpty(AppConfig.userToken))
                                        activity.onTokenMismatch();
                                } else {
                                    // Reached when the response could not be mapped to
                                    // tagLoginInfor; in that case the activity gets neither
                                    // onLoadSucceeded nor onTokenMismatch.
                                    Toast.makeText(DeviceUtils.getAppContext(), R.string.server_data_error, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
    }
}
