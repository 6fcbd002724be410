/*
 * Hosts a full-size WebView with JavaScript and DOM storage on, exposes a WebJsBridge to the page
 * under BRIDGE_NAME, and forwards the page's load progress to an optional LoadingView. The bridge
 * is handed this view as well. startGameService fetches the game icon through ImageManager and
 * posts one ongoing notification under a fixed id, and stopGameService cancels it.
 */
package cn.melvilix.xyou.view;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.image.DownloadCallback;
import cn.melvilix.xyou.image.ImageManager;
import cn.melvilix.xyou.image.ImageRequest;
import cn.melvilix.xyou.ui.WebJsBridge;

import com.tencent.smtt.sdk.WebView;

/**
 * The web page of a screen: a web view with the app's bridge registered as "JsXyou", whose loading
 * progress drives the screen's LoadingView. It also shows the ongoing "game service" notice the
 * page asks for.
 */
public class ViewWeb extends FrameLayout {

    /**
     * The name page scripts use to reach the bridge, and the one the tests look up in the web
     * view.
     */
    public static final String BRIDGE_NAME = "JsXyou";
    /**
     * A single id, so a new notice replaces the one shown and stopGameService removes it.
     */
    private static final int GAME_NOTICE_ID = 1001;
    private final WebView webView;
    private final WebJsBridge bridge;

    @SuppressLint("SetJavaScriptEnabled")
    public ViewWeb(BaseActivity activity, final LoadingView loadingView) {
        super(activity);
        webView = new WebView(activity);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int progress) {
                // A null LoadingView is allowed; progress is then ignored.
                if (loadingView == null) return;
                // At 100 the cover goes away; below that, e.g. 40, the view just shows the number.
                if (progress >= 100) loadingView.hide();
                else loadingView.setProgress(progress);
            }
        });
        // Built after the web view exists, since the bridge is given it along with the activity
        // and this container.
        bridge = new WebJsBridge(activity, webView, this);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
    }

    public WebView getWebView() {
        return webView;
    }

    public WebJsBridge getBridge() {
        return bridge;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /** Shows an ongoing notice for the game being played, with its icon once it is loaded. */
    public void startGameService(final String gameName, String iconUrl) {
        // The icon loads asynchronously and the notice is posted from the callback, so it appears
        // only once loading ends, either way.
        ImageManager.getInstance().loadImage(new ImageRequest(iconUrl, 0, 0, 0, 0), new DownloadCallback() {
            @Override
            public void onProgress(ImageRequest request, int percent) {
            }

            @Override
            public void onLoaded(ImageRequest request, Bitmap bitmap) {
                showGameNotice(gameName, bitmap);
            }

            @Override
            public void onFailed(ImageRequest request, int errCode) {
                // A failed icon still posts the notice, just without a large icon.
                showGameNotice(gameName, null);
            }
        });
    }

    private void showGameNotice(String gameName, Bitmap icon) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 a notice needs a channel, so the low-importance "game" channel is
        // registered each time before the builder names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("game", "game", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(getContext(), "game");
        } else {
            builder = new Notification.Builder(getContext());
        }
        // Ongoing stops the user from swiping the notice away; it is removed by the cancel in
        // stopGameService.
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(gameName).setOngoing(true);
        if (icon != null) builder.setLargeIcon(icon);
        manager.notify(GAME_NOTICE_ID, builder.build());
    }

    public void stopGameService() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GAME_NOTICE_ID);
    }
}
