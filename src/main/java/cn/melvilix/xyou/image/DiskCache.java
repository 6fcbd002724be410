package cn.melvilix.xyou.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.melvilix.xyou.utils.DeviceUtils;
import cn.melvilix.xyou.utils.FileUtil;

import java.io.File;

/**
 * Bitmaps saved as PNG files named by the md5 of their URL, in the storage cache directory, or in
 * the app cache directory without an SD card.
 */
class DiskCache {

    String getPath(String url) {
        String dir = DeviceUtils.isSdCardMounted() ? FileUtil.getCacheDir()
                : DeviceUtils.getAppContext().getCacheDir().getAbsolutePath();
        return dir + "/" + DeviceUtils.md5(url);
    }

    boolean contains(String url) {
        return new File(getPath(url)).isFile();
    }

    Bitmap get(String url) {
        String path = getPath(url);
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    void save(Bitmap bitmap, String url) {
        DeviceUtils.saveBitmap(getPath(url), bitmap, Bitmap.CompressFormat.PNG);
    }
}
