/*
 * Wraps android.util.Log, routing messages by a numeric level, and can be switched off globally
 * through the enabled flag. debug and error go through dispatch to printByLevel. errorMaybeFile
 * can also append a timestamped line to a log file on external storage before logging to logcat.
 * Messages longer than 800 characters pass through logLong, which prints them in one piece just
 * like shorter ones.
 */
package cn.melvilix.xyou.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogUtil {
    /**
     * Public and mutable; when false, every logging path returns at once, including the file
     * write, which is reached only through dispatchToFile.
     */
    public static boolean enabled = true;

    /**
     * Logs {@code message} with the tag {@code tag} at debug level.
     *
     * @param tag     log tag
     * @param message message string
     */
    public static void debug(String tag, String message) {
        dispatch(tag, message, 0);
    }

    /**
     * Logs {@code message} with the tag {@code tag} at error level.
     *
     * @param tag     log tag
     * @param message message string
     */
    public static void error(String tag, String message) {
        dispatch(tag, message, 3);
    }




    /**
     * Write a log message to logcat if logging is enabled.
     *
     * @param message Message string
     *
     * @param level   0 debug, 1 info, 2 warn, 3 error, 4 verbose
     */
    private static void dispatch(String tag, String message, int level) {
        if (!enabled) {
            return;
        }
        final int limit = 800;

        // A null message throws NullPointerException here, since its length is read before
        // anything is logged.
        if (message.length() > limit) {
            logLong(tag,message,level);
        } else {
            printByLevel(tag,message,level);
        }
    }

    private static void dispatchToFile(String tag, String message, int level, boolean isWriteToFile) {
        if (!enabled) {
            return;
        }
        final int limit = 800;
        // The file is written before the logcat output and receives only the message, without the
        // tag or level.
        if (isWriteToFile) writeLogFile(message, true);

        if (message.length() > limit) {
            logLong(tag,message,level);
        } else {
            printByLevel(tag,message,level);
        }
    }

    public static void errorMaybeFile(String tag, String message, boolean isWriteToFile) {
        dispatchToFile(tag, message, 3, isWriteToFile);
    }

    private static void writeLogFile(String printLine, boolean append) {
        // When external storage is not mounted, nothing is written and no error is raised.
        if (DeviceUtils.isSdCardMounted()) {
            // The xyouClient folder under the external storage root is created on first use;
            // log.txt inside it is appended to when append is true, and overwritten otherwise.
            String strFolder = Environment.getExternalStorageDirectory().getPath() + "/xyouClient";
            String strFile = strFolder + "/log.txt";

            File f = new File(strFolder);
            if (!f.exists()) {
                f.mkdirs();
            }
            File logFile = new File(strFile);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(logFile, append);
                StringBuilder sb = new StringBuilder();
                String logStr = sb.append("\n")
                        .append("[")
                        .append(DateFormatUtil.formatTimestamp(System.currentTimeMillis()/1000 , "yyyy-MM-dd HH:mm:ss"))
                        .append("] ")
                        .append(printLine)
                        .toString();
                try {
                    if (!TextUtils.isEmpty(logStr)) {
                        // getBytes encodes with the platform's default charset.
                        fileOutputStream.write(logStr.getBytes());
                        fileOutputStream.flush();
                    } else {
                        fileOutputStream.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after either branch and after a write error, so the stream is released
                    // in every case once it is open.
                    StreamCloser.closeQuietly(fileOutputStream);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }


    private static void logLong(String tag, String message, int level) {
        printByLevel(tag,message,level);
    }

    private static void printByLevel(String tag, String message, int level) {
        // Levels 1 to 4 map to info, warn, error and verbose; 0 and any other value fall back to
        // debug.
        switch (level) {
            case 1:
                Log.i(tag, message);
                break;
            case 2:
                Log.w(tag, message);
                break;
            case 3:
                Log.e(tag, message);
                break;
            case 4:
                Log.v(tag, message);
                break;
            case 0:
            default:
                Log.d(tag, message);
                break;
        }
    }





}
