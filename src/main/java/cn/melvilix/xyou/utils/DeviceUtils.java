/*
 * Static helpers that work through one application context stored by init. They cover device and
 * package details, screen measures, MD5 hashing, and decoding, saving and compressing bitmaps. Any
 * method that uses the stored context throws a NullPointerException if init has not run. Most
 * identifier getters return an empty string instead of throwing when the system refuses or fails.
 */
package cn.melvilix.xyou.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Device, package and file helpers. init must run first (the Application does it).
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceUtils {

    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so this static field never holds
        // an activity.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    // Returns 32 lower-case hex digits, or "" if hashing fails.
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps negative bytes positive, so byte -1 prints as ff instead of
            // a sign-extended value.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only the wlan0 interface counts, and only when it has a hardware address; every
                // other interface is skipped.
                if (!"wlan0".equals(ni.getName()) || mac == null) continue;
                StringBuilder sb = new StringBuilder();
                // A colon goes before every byte but the first, so bytes 10 and 27 become 0A:1B.
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        // Having no matching interface, or any error, gives an empty string.
        return "";
    }

    // Null when the package manager cannot find this package; the version getters then return 0 or
    // "".
    private static PackageInfo ownPackage() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersionCode() {
        PackageInfo info = ownPackage();
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = ownPackage();
        return info == null ? "" : info.versionName;
    }

    /** Version code of an APK file, or 0 when it cannot be read. */
    public static int getApkVersionCode(String apkPath) {
        // Null when the file is missing or is not a readable APK.
        PackageInfo info = appContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? 0 : info.versionCode;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from the system is turned into an empty string.
        return id == null ? "" : id;
    }

    public static String getSerialNumber() {
        try {
            // A refused or failed read gives an empty string.
            return Build.getSerial();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getImei() {
        try {
            // A SecurityException or any other failure gives an empty string; the same holds for
            // the subscriber id below.
            return telephony().getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi() {
        try {
            return telephony().getSubscriberId();
        } catch (Exception e) {
            return "";
        }
    }

    /** Width and height in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** Screen diagonal in inches, one decimal. */
    public static String getScreenInches(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give inches per side; 1080 by 1920 at 480 dpi gives 2.25
        // and 4.0, a diagonal of about 4.59, printed as 4.6.
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        // Locale.US keeps a dot as the decimal separator.
        return String.format(java.util.Locale.US, "%.1f", Math.sqrt(x * x + y * y));
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getFileSize(String path) {
        File file = new File(path);
        // Returns 0 for a missing path or a directory.
        return file.isFile() ? (int) file.length() : 0;
    }

    /** Asks the system installer to install the APK, through the app's file provider. */
    public static void installApkPath(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed to start an activity from the application context, and the read grant
        // lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus .fileprovider and must match the file provider
        // declared for the app.
        Uri uri = TJLibFileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", new File(apkPath));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        appContext.startActivity(intent);
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Returns null when the text is not valid Base64 or the bytes are not an image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the bitmap; returns the path, or "" when it could not be written. */
    public static String saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Quality 90 affects only lossy formats; a compress that fails also yields "".
            return bitmap.compress(format, 90, out) ? path : "";
        } catch (Exception e) {
            return "";
        } finally {
            // Closes the file on every path, including failures.
            StreamCloser.closeQuietly(out);
        }
    }

    /** JPEG bytes, lowering the quality until they fit in maxBytes (or quality reaches 10). */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle, int maxBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        // Each pass resets the buffer, so only the last attempt is returned; qualities 100, 90 and
        // so on down to 10 are tried, at most ten passes.
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Quality is lowered after compressing, so once it drops to 0 the pass at 10 was the
            // last, and the loop ends even if the result is still too large.
            quality -= 10;
        } while (out.size() > maxBytes && quality >= 10);
        // Recycling happens after the last compress; when recycle is true the caller must not use
        // the bitmap afterwards.
        if (recycle) bitmap.recycle();
        return out.toByteArray();
    }
}
