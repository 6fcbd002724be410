package cn.melvilix.xyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.ui.MainActivity;
import cn.melvilix.xyou.utils.SettingStore;
import stub.BackendServer;

/** Starts the backend stand-in on a free port and points the app's "apiBase" setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0);
        SettingStore.getInstance().putString(HttpClient.KEY_API_BASE, server.base());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) {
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> (server.base() + "/page/index.html").equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        return activity;
    }

    protected static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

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

    protected static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
