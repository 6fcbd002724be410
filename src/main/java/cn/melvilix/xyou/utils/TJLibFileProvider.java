/*
 * Subclasses the support-library FileProvider and passes onCreate straight to the parent.
 */
package cn.melvilix.xyou.utils;

import android.support.v4.content.FileProvider;

public class TJLibFileProvider extends FileProvider {
    @Override
    public boolean onCreate() {
        return super.onCreate();
    }
}
