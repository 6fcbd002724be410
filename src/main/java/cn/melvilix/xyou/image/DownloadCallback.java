/*
 * Three callbacks that report an image load: percent progress, the finished bitmap, or an error
 * code.
 */
package cn.melvilix.xyou.image;

import android.graphics.Bitmap;

/** Outcome of an ImageManager load. */
public interface DownloadCallback {

    void onProgress(ImageRequest request, int percent);

    void onLoaded(ImageRequest request, Bitmap bitmap);

    void onFailed(ImageRequest request, int errCode);
}
