/*
 * Formats a Unix time given in seconds as text, using a SimpleDateFormat pattern supplied by the
 * caller.
 */
package cn.melvilix.xyou.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
    private static SimpleDateFormat defaultFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.CHINA);
    private static long lastUpdateTime=0;
    private static long lastCheckTime=0;

    public static String formatTimestamp(long timestamp,String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds that
        // Date expects; formatting uses the default time zone.
        return sdf.format(new Date(timestamp* 1000));
    }

}
