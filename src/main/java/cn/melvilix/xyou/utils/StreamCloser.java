package cn.melvilix.xyou.utils;

import java.io.Closeable;

public class StreamCloser {

    /** Closes each non-null stream and ignores any error. */
    public static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
