/*
 * Plain data holder with public fields: a main URL, a list of exit URLs, a secret, a device token,
 * an update descriptor and a list of timed welcome picture configs. The only logic is
 * WelcomeConfig.printf, which writes one config to the error log.
 */
package cn.melvilix.xyou.model;

import cn.melvilix.xyou.utils.LogUtil;

import java.util.List;

public class tagLoginInfor {

    public String mainUrl;
    public String[] exitUrlList;
    public String wxSecret;
    public String deviceToken;
    public tagUpdate updateData;
    public List<WelcomeConfig> welcomePicData;

    public static class tagUpdate {

        public String versionName;
        public String apkSize;
        public String apkUrl;
        public String updateContent;
        public long delayTime;
        public int updateType;
    }

    public static class WelcomeConfig {
        public int id;
        public long begintime;
        public long endtime;
        public String[] picArray;
        public int stay;

        public void printf() {
            // Joins picArray with commas and wraps the result in brackets. For example, {"a","b"}
            // logs [a,b], and a null or empty array logs [].
            String pic = "";
            if (picArray != null) {
                for (int i = 0; i < picArray.length; i++) {
                    if (i == 0) {
                        pic = picArray[i];
                    } else {
                        pic = pic + "," + picArray[i];
                    }
                }
            }

            pic="["+pic+"]";
            LogUtil.error("tag", "id：" + id + "beginTime：" + begintime + "   endTime：" + endtime + "   picUrl：" + pic + "   stay：" + stay);
        }
    }
}
