package cn.melvilix.xyou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import cn.melvilix.xyou.AppTestBase;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.utils.SettingStore;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsConfigAndOpensMainPage() {
        startApp();
        assertNotNull(AppConfig.loginInfo);
        assertEquals(AppConfig.loginInfo.deviceToken, SettingStore.getInstance().getString("deviceToken", ""));
    }
}
