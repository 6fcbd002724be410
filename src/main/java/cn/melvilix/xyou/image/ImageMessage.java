/*
 * Carries one load event to a callback: its type selects progress, success or failure, and the
 * first constructor stores its int as progress for PROGRESS, otherwise as the failure code.
 */
package cn.melvilix.xyou.image;

import android.graphics.Bitmap;

public class ImageMessage {

    public int type;

    public int progress;

    public int code;

    public Bitmap bitmap;

    public static final int PROGRESS = 0x02;

    public static final int SUCCESS = 0x01;

    public static final int FAILURE = 0x03;

    public ImageMessage(int type, int code) {
        this.type = type;
        if (type == PROGRESS) {
            this.progress = code;
        } else {
            this.code = code;
        }
    }

    public ImageMessage(int type, Bitmap bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }
}
