package cn.melvilix.xyou.config;

import cn.melvilix.xyou.model.tagLoginInfor;

/**
 * Values shared across the app for the running process, filled at start and by the loaded config.
 */
public class AppConfig {

    public static String deviceToken = "";
    public static String userToken = "";

    // Page addresses that receive each third-party login result.
    public static String qqLoginUrl = "";
    public static String wxLoginUrl = "";
    public static String wbLoginUrl = "";

    public static tagLoginInfor loginInfo;
    public static String[] exitUrlList;

    public static String channel = "official";

    public static int screenWidth;
    public static int screenHeight;
    // Full width of the loading progress bar.
    public static int maxWidth = 1080;

    public static String updateDialogTitle = "发现新版本";
}
