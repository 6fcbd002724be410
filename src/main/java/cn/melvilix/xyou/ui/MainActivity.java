/*
 * Builds the launch screen as a web view covered by a full-screen welcome picture, then drives
 * start-up as a chain of callbacks. onPermissionsGranted loads the app config; onLoadSucceeded
 * loads the main page, and onLoadFailed offers a retry dialog. A push message from the launching
 * intent or a later one waits in pendingPush until the page reports it is ready through
 * onXyouDetected, and is then handed to the page once. A flag set when the settings screen opens
 * makes the permission check run again on return.
 */
package cn.melvilix.xyou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.model.tagLoginInfor;
import cn.melvilix.xyou.permission.PermissionChecker;
import cn.melvilix.xyou.utils.AppLoader;
import cn.melvilix.xyou.utils.FileUtil;
import cn.melvilix.xyou.utils.WelcomeUtil;
import cn.melvilix.xyou.view.DialogHelper;
import cn.melvilix.xyou.view.DialogListener;
import cn.melvilix.xyou.view.LoadingView;
import cn.melvilix.xyou.view.ViewWeb;

import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;

/**
 * The launcher: shows the welcome picture, checks permissions, loads the app config and then the
 * main page. A clicked push ("key_message") is handed to the page once it is loaded.
 */
public class MainActivity extends BaseActivity {

    private ImageView welcomeView;
    /**
     * Push taken from an intent; it is held until the page is ready and cleared once handed over.
     */
    private MiPushMessage pendingPush;
    /**
     * Set once the page has signalled it is ready, so later pushes are delivered at once.
     */
    private boolean pageLoaded;
    /**
     * True while the user is on the system settings screen opened from here.
     */
    private boolean inPermissionSettings;

    @Override
    protected void initData(Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(this);
        loadingView = new LoadingView(this);
        viewWeb = new ViewWeb(this, loadingView);
        root.addView(viewWeb);
        welcomeView = new ImageView(this);
        // Added after the web view, so it is drawn on top and hides the page until it is
        // dismissed.
        root.addView(welcomeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        FileUtil.initStorage(this);
        // Makes the loading bar span the full screen width.
        AppConfig.maxWidth = AppConfig.screenWidth;
        WelcomeUtil.showWelcomeImage(welcomeView);
        // A push that launched the app is kept until the page is ready.
        pendingPush = pushOf(getIntent());
        new PermissionChecker(this).checkAndRequest();
    }

    @Override
    public void onPermissionsGranted() {
        loadingView.show();
        AppLoader.loadAppConfig(this);
    }

    @Override
    public void onLoadSucceeded() {
        // Relies on loginInfo having been filled by the successful config load.
        tagLoginInfor info = AppConfig.loginInfo;
        WelcomeUtil.saveWelcomeConfig(info.welcomePicData);
        // The welcome picture stays for whatever part of its display time is left, then uncovers
        // the web view.
        welcomeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                welcomeView.setVisibility(View.GONE);
            }
        }, WelcomeUtil.getRemainingDisplayTime());
        viewWeb.loadUrl(info.mainUrl);
        // Mode 2 means an optional version the user has declined is not offered again.
        checkAppUpdate(info.updateData, 2);
    }

    /** The main page has loaded: a pending push is handed to it now. */
    @Override
    public void onXyouDetected() {
        super.onXyouDetected();
        pageLoaded = true;
        // Hands over any push that arrived before the page was ready.
        deliverPush();
    }

    @Override
    public void openPermissionSettings() {
        inPermissionSettings = true;
        super.openPermissionSettings();
    }

    @Override
    public void onLoadFailed() {
        final DialogHelper dialog = new DialogHelper(this);
        // Retry dismisses the dialog and loads the config again; back closes the launcher.
        dialog.setup(2, new DialogListener() {
            @Override
            public void onOneButtonClick() {
                dialog.dismiss();
                AppLoader.loadAppConfig(MainActivity.this);
            }

            @Override
            public void onBackPressed() {
                finish();
            }
        });
        dialog.setTitle("加载失败");
        dialog.setContent("网络异常，请检查网络后重试");
        dialog.setOneButtonText("重试");
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that any later getIntent call returns this new intent.
        setIntent(intent);
        // A newer push replaces one still waiting.
        pendingPush = pushOf(intent);
        if (pageLoaded) deliverPush();
    }

    private static MiPushMessage pushOf(Intent intent) {
        // Anything other than a MiPushMessage, including a missing extra, yields null.
        Object message = intent.getSerializableExtra("key_message");
        return message instanceof MiPushMessage ? (MiPushMessage) message : null;
    }

    /** The push content is JSON {"jumpId", "data"}. */
    private void deliverPush() {
        if (pendingPush == null) return;
        try {
            JSONObject content = new JSONObject(pendingPush.getContent());
            jsBridge.pushJump(content.optString("jumpId"), content.optString("data"));
        } catch (Exception ignored) {
        }
        // Cleared even when the content is not valid JSON, so a push is never handed to the page
        // twice.
        pendingPush = null;
    }

    @Override
    public void onBackPressed() {
        // Steps back in the page history, or closes the screen at an exit address or with no
        // history.
        closePage();
    }

    /** Back from the settings screen the permissions are checked again. */
    @Override
    public void onVisibilityChanged(boolean status) {
        // onResume reports true on every return, but only a return from settings triggers a new
        // check; the flag is cleared first so the check runs once.
        if (status && inPermissionSettings) {
            inPermissionSettings = false;
            new PermissionChecker(this).checkAndRequest();
        }
    }

    @Override
    protected void initWxApi() {
    }

    @Override
    protected void initListener() {
    }

    @Override
    public void onRequestDone() {
    }
}
