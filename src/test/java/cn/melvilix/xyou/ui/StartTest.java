/*
 * Starts MainActivity against the test server, or against a server the test builds itself, and
 * checks the startup path. That covers the storage permission, loading the config into AppConfig
 * and SettingStore, the welcome picture kept for the next launch, and retry and error handling
 * when loading fails. It also covers the progress overlay over the WebView and push registration,
 * with a clicked push handed on to the page. Results are read from static AppConfig fields,
 * SettingStore entries, dialogs, toasts and the last URL the WebView loaded.
 */
package cn.melvilix.xyou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import cn.melvilix.xyou.AppTestBase;
import cn.melvilix.xyou.R;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.image.ImageManager;
import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.permission.PermissionFragment;
import cn.melvilix.xyou.push.XyouPushMessageReceiver;
import cn.melvilix.xyou.utils.SettingStore;
import cn.melvilix.xyou.utils.WelcomeUtil;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsConfigAndOpensMainPage() {
        startApp();
        // A successful load fills loginInfo and persists its deviceToken, and the storage path
        // ends in "/xyou".
        assertNotNull(AppConfig.loginInfo);
        assertEquals(AppConfig.loginInfo.deviceToken, SettingStore.getInstance().getString("deviceToken", ""));
        assertTrue(AppConfig.screenWidth > 0 && AppConfig.screenHeight > 0);
        assertTrue(SettingStore.getInstance().getString(SettingStore.storagePathKey, "").endsWith("/xyou"));
    }

    @Test
    public void deniedStoragePermissionShowsRationaleThatOpensSettingsAndLoadsOnceGrantedThere() {
        // No permission is granted here, unlike the load test below, so setup leaves the
        // permission fragment, tagged with MainActivity's class name, waiting for its answer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.class.getName());
        // Both results are -1, PackageManager.PERMISSION_DENIED.
        fragment.onRequestPermissionsResult(0x6e, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{-1, -1});
        Dialog dialog = latestDialog();
        assertEquals("需要获取《文件读取权限》才能继续游戏！", text(dialog, R.id.dialog_content));
        // The rationale's button opens the app's details screen in system settings, and nothing
        // loads in the meantime.
        dialog.findViewById(R.id.dialog_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, AppConfig.loginInfo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Granting while away and returning through pause and resume brings loading on, up to the
        // main page.
        controller.pause().resume();
        await(() -> (server.base() + "/page/index.html").equals(lastUrl(activity)));
    }

    @Test
    public void welcomePictureSavedAtLoadShowsOnNextLaunchForItsStay() {
        startApp();
        // The first picture of the first welcome entry is both stored under "WelcomeCofig" and
        // downloaded into the image cache; the second launch waits until it is cached.
        String url = AppConfig.loginInfo.welcomePicData.get(0).picArray[0];
        assertTrue(SettingStore.getInstance().getString("WelcomeCofig", "").contains(url));
        await(() -> ImageManager.getInstance().isCached(url));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The picture view is found by position, as the second child of the content view's first
        // child, so a change to that layout breaks this lookup.
        ImageView shown = (ImageView) ((ViewGroup) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertNotNull(shown.getDrawable());
        // Right after the second launch, more than 1000 ms of display time must remain.
        assertTrue(WelcomeUtil.getRemainingDisplayTime() > 1000);
    }

    @Test
    public void loadingFailureRetriesThenOffersRetryAndBadDataShowsError() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // reply is a one-element array so the handler reads whatever the test sets later; every
        // request is answered 200, at first with code 51.
        String[] reply = {"{\"code\":51,\"msg\":\"busy\"}"};
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        backend.start();
        try {
            // The stored API base points the client at this server, and the permissions are
            // granted first so setup starts loading at once.
            SettingStore.getInstance().putString(HttpClient.KEY_API_BASE, "http://localhost:" + backend.getAddress().getPort());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> latestDialog() != null && latestDialog().isShowing());
            // Three requests come before the failure dialog, so a failing load is tried three
            // times.
            assertEquals(3, hits.get());
            assertEquals("加载失败", text(latestDialog(), R.id.dialog_title));
            // The next answer has code 0 but a welcomePicData that is not a list; it must end in
            // the server-data-error toast and leave loginInfo null.
            reply[0] = "{\"code\":0,\"data\":{\"welcomePicData\":\"not a list\"}}";
            latestDialog().findViewById(R.id.dialog_btn).performClick();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_data_error), ShadowToast.getTextOfLatestToast());
            assertEquals(null, AppConfig.loginInfo);
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void userTokenOfAnotherDeviceIsRecordedAndShown() {
        // A userToken already in the settings is stored again on start, with the device token
        // itself as the key.
        SettingStore.getInstance().putString("userToken", "ut-1");
        startApp();
        assertEquals("ut-1", SettingStore.getInstance().getString(AppConfig.deviceToken, ""));
    }

    @Test
    public void loadingViewFollowsPageProgress() {
        MainActivity activity = startApp();
        // Progress 50 makes the bar half of AppConfig.maxWidth, and the overlay swallows touches;
        // at 100 the bar is hidden and touches pass through.
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 50);
        View bar = activity.findViewById(R.id.imgProgress);
        assertEquals(AppConfig.maxWidth / 2, bar.getLayoutParams().width);
        View overlay = (View) bar.getParent();
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void startRegistersForPushAndAClickedPushReachesThePageOnceLoaded() {
        startApp();
        // Registration is done once pushRegId is stored.
        await(() -> !SettingStore.getInstance().getString("pushRegId", "").isEmpty());
        Intent click = new Intent().putExtra("event", "clicked")
                .putExtra("message", new MiPushMessage("{\"jumpId\":\"j9\",\"data\":\"d1\"}", "", ""));
        new XyouPushMessageReceiver().onReceive(RuntimeEnvironment.getApplication(), click);
        // The receiver starts MainActivity through the application, and that intent is reused to
        // build the shown activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        await(() -> (server.base() + "/page/index.html").equals(lastUrl(shown)));
        // The jump waits until the page calls isXYOU, then arrives as wPushJump with the message's
        // jumpId and data.
        bridge(shown).isXYOU();
        await(() -> "javascript:zhuanKeHelperTool.wPushJump('j9','d1')".equals(lastUrl(shown)));
    }
}
