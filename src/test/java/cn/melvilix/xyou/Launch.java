package cn.melvilix.xyou;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.ui.MainActivity;

/**
 * The README's start command: the launcher Activity under Robolectric, with the backend stand-in
 * at the setting's address. Left out of the normal test run.
 */
public class Launch extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = startApp();
        System.out.println("started " + activity.getClass().getName() + ", device token " + AppConfig.deviceToken
                + ", page " + shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
