/*
 * Gives each Robolectric test a clean app. It wipes static state that would otherwise survive
 * between tests in one JVM, starts a local BackendServer and points the app's API and sign-in
 * addresses at it, and stops the server afterwards. Subclasses launch MainActivity through
 * startApp, which waits for its first page. Further helpers find the web view, its registered
 * bridge, the latest dialog and the last loaded address. await lets background threads finish by
 * idling the main looper in a polling loop.
 */
package cn.melvilix.xyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import java.util.function.BooleanSupplier;

import cn.melvilix.xyou.callback.ListenerManager;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.image.ImageManager;
import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.ui.WebJsBridge;
import cn.melvilix.xyou.ui.MainActivity;
import cn.melvilix.xyou.utils.AppLoader;
import cn.melvilix.xyou.utils.HttpUtil;
import cn.melvilix.xyou.utils.SettingStore;
import cn.melvilix.xyou.utils.UpdateManager;
import stub.BackendServer;

/** Starts the backend stand-in on a free port and points the app's "apiBase" and "signInBase" settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Runs first, so the addresses written below go to a fresh SettingStore instance, not one
        // left by an earlier test.
        resetProcessState();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Port 0 lets the server pick a free port; base() then gives the address the app should
        // call.
        server = new BackendServer(0);
        SettingStore.getInstance().putString(HttpClient.KEY_API_BASE, server.base());
        SettingStore.getInstance().putString(HttpUtil.KEY_SIGN_IN_BASE, server.base());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Each test is a fresh process: the app's static state from an earlier test goes. */
    private static void resetProcessState() throws Exception {
        // Only static non-final fields are touched: an int becomes 0, a List is emptied in place,
        // any other reference becomes null, and other primitives such as boolean keep their
        // values.
        for (Class<?> type : new Class<?>[]{SettingStore.class, ImageManager.class, UpdateManager.class, XyouApplication.class, AppLoader.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) || java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                if (field.getType() == int.class) field.setInt(null, 0);
                else if (List.class.isAssignableFrom(field.getType())) ((List<?>) field.get(null)).clear();
                else if (!field.getType().isPrimitive()) field.set(null, null);
            }
        }
        // The listener list is reached through the instance and emptied rather than replaced.
        Field listeners = ListenerManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ListenerManager.getInstance())).clear();
        // FileProvider caches its path rules in a static map; clearing it makes them be read again
        // for the new application.
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        AppConfig.loginInfo = null;
        AppConfig.deviceToken = "";
        AppConfig.userToken = "";
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) {
        // Ten seconds in all, checked after each idle pass with 20 ms sleeps between, so posted UI
        // work runs while worker threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher as a user starts it, with storage permissions granted, once the main page is loaded. */
    protected MainActivity startApp() {
        // Granted before the activity is built, so its start finds both storage permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup counts as done once the web view's last loaded address is the server's index
        // page.
        await(() -> (server.base() + "/page/index.html").equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        return activity;
    }

    protected static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Searches the view tree depth-first and returns the first view of the type, or null.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static WebJsBridge bridge(Activity activity) {
        return (WebJsBridge) shadowOf(webView(activity)).getJavascriptInterface("JsXyou");
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
