package cn.melvilix.xyou.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import cn.melvilix.xyou.callback.DataCallback;
import cn.melvilix.xyou.callback.ListenerManager;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.model.tagLoginInfor;
import cn.melvilix.xyou.net.RequestSigner;
import cn.melvilix.xyou.ui.WebJsBridge;
import cn.melvilix.xyou.utils.FileUtil;
import cn.melvilix.xyou.utils.GsonUtil;
import cn.melvilix.xyou.utils.LogUtil;
import cn.melvilix.xyou.utils.SettingStore;
import cn.melvilix.xyou.utils.ShareManager;
import cn.melvilix.xyou.utils.ThirdPartyLogin;
import cn.melvilix.xyou.utils.UpdateManager;
import cn.melvilix.xyou.view.LoadingView;
import cn.melvilix.xyou.view.ViewWeb;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every screen: it holds the page's bridge and runs what the page asks for (pay, share,
 * login, cache, update) and hands each result back to the page. Results of the WeChat entry
 * screens arrive through ListenerManager (2 login, 3 pay, 4 share).
 */
public abstract class BaseActivity extends Activity implements DataCallback {

    private static final List<BaseActivity> openActivities = new ArrayList<>();

    protected WebJsBridge jsBridge;
    protected ViewWeb viewWeb;
    protected LoadingView loadingView;
    private boolean needRefresh;
    private ShareManager shareManager;
    private ThirdPartyLogin thirdPartyLogin;
    private String payCallback;

    protected abstract void initData(Bundle savedInstanceState);

    public abstract void onVisibilityChanged(boolean status);

    protected abstract void initWxApi();

    protected abstract void initListener();

    /** Called on the main thread after each backend request has answered. */
    public abstract void onRequestDone();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openActivities.add(this);
        ListenerManager.getInstance().register(this);
        initData(savedInstanceState);
        initWxApi();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onVisibilityChanged(true);
        if (needRefresh) {
            needRefresh = false;
            refreshUserState();
        }
        if (shareManager != null) shareManager.checkShareResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onVisibilityChanged(false);
    }

    @Override
    protected void onDestroy() {
        ListenerManager.getInstance().unregister(this);
        openActivities.remove(this);
        super.onDestroy();
    }

    public void setJsBridge(WebJsBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    @Override
    public void onResult(int code, int type, int subType, Object data) {
        if (type == 2 && thirdPartyLogin != null) {
            thirdPartyLogin.onWxCodeReceived(code, (String) data);
        } else if (type == 3 && payCallback != null) {
            jsBridge.payResult(payCallback, String.valueOf(code));
            payCallback = null;
        } else if (type == 4 && shareManager != null) {
            shareManager.finishShare(code);
        }
    }

    /** data: the page's order JSON (appid, partnerid, prepayid, package, noncestr, timestamp, sign). */
    public void startWxPay(String data, String callback) {
        JSONObject order;
        try {
            order = new JSONObject(data);
        } catch (Exception e) {
            jsBridge.payResult(callback, "0");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(this, order.optString("appid"), true);
        if (!api.isWXAppInstalled()) {
            jsBridge.payResult(callback, "3");
            return;
        }
        PayReq req = new PayReq();
        req.appId = order.optString("appid");
        req.partnerId = order.optString("partnerid");
        req.prepayId = order.optString("prepayid");
        req.packageValue = order.optString("package");
        req.nonceStr = order.optString("noncestr");
        req.timeStamp = order.optString("timestamp");
        req.sign = order.optString("sign");
        api.registerApp(req.appId);
        payCallback = callback;
        if (!api.sendReq(req)) {
            payCallback = null;
            jsBridge.payResult(callback, "0");
        }
    }

    /** Pays through Alipay; "9000" is paid (1), "6001" cancelled (2), anything else failed (0). */
    public void startAliPay(final String callback) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(BaseActivity.this).payV2("", true);
                final String status = result.get("resultStatus");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsBridge.payResult(callback, "9000".equals(status) ? "1" : "6001".equals(status) ? "2" : "0");
                    }
                });
            }
        }.start();
    }

    public void startShare(int type, String data, String callback) {
        if (shareManager == null) shareManager = new ShareManager(this, jsBridge);
        shareManager.share(type, data, callback);
    }

    public void startLogin(int loginType) {
        if (thirdPartyLogin == null) thirdPartyLogin = new ThirdPartyLogin(this, jsBridge);
        thirdPartyLogin.startLogin(loginType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareManager != null) shareManager.onShareActivityResult(requestCode, resultCode, data);
        if (thirdPartyLogin != null && requestCode != 10103 && requestCode != 10104) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Empties the web view's cache and the picture cache, then tells the page. */
    public void clearCache(String callback) {
        if (viewWeb != null) viewWeb.getWebView().clearCache(true);
        File[] files = new File(FileUtil.getCacheDir()).listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        jsBridge.clearCacheResult(callback);
    }

    /** From the page: data is an update description (tagUpdate JSON). */
    public void checkAppUpdate(String data) {
        try {
            checkAppUpdate(GsonUtil.fromJson(new JSONObject(data), tagLoginInfor.tagUpdate.class), 1);
        } catch (Exception e) {
            LogUtil.error("tag", "bad update data " + data);
        }
    }

    /**
     * mode 1 is asked by the page, mode 2 comes with the loaded config: an optional version the
     * user turned down there is not offered again.
     */
    protected void checkAppUpdate(tagLoginInfor.tagUpdate update, int mode) {
        if (update == null) return;
        if (update.updateType == 0) {
            UpdateManager.getInstance().showUpdateDialog(this, update, mode);
        } else if (mode != 2 || !TextUtils.equals(update.versionName, SettingStore.getInstance().getString("ignoreVersion", ""))) {
            UpdateManager.getInstance().showOptionalUpdateDialog(this, update, mode);
        }
    }

    /** Open pages show the new user when they come back. */
    public void onUserTokenSet() {
        for (BaseActivity activity : openActivities) {
            if (activity != this) activity.setNeedRefresh(true);
        }
    }

    /** Reloads this page so that it shows the current user; the bridge calls it off the UI thread. */
    public void refreshUserState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewWeb != null) viewWeb.getWebView().reload();
            }
        });
    }

    public void onLoggedIn() {
        onUserTokenSet();
    }

    /** The page tells it runs in the app: the loading cover goes. */
    public void onXyouDetected() {
        if (loadingView != null) loadingView.hide();
    }

    /** Goes back in the page, or closes the screen at an exit address or with no history. */
    public void closePage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewWeb != null && viewWeb.getWebView().canGoBack() && !isExitUrl(viewWeb.getWebView().getUrl())) {
                    viewWeb.getWebView().goBack();
                } else {
                    finish();
                }
            }
        });
    }

    private static boolean isExitUrl(String url) {
        if (AppConfig.exitUrlList == null || url == null) return false;
        for (String exitUrl : AppConfig.exitUrlList) {
            if (url.startsWith(exitUrl)) return true;
        }
        return false;
    }

    public void onPermissionsGranted() {
    }

    public void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    public void onLoadSucceeded() {
    }

    public void onLoadFailed() {
    }

    /** The user token differs from the one recorded for this device: record it and show the user. */
    public void onTokenMismatch() {
        SettingStore.getInstance().putString(AppConfig.deviceToken, AppConfig.userToken);
        refreshUserState();
    }

    /** Callback of a backend request. */
    public class ApiCallback {

        public void onSuccess(Object data) {
        }

        public void onFailure(int code, String msg, RequestSigner request) {
            LogUtil.error("http", "request failed, code=" + code + ", msg=" + msg);
        }
    }
}
