/*
 * Runs the in-app upgrade flow as a singleton whose fields hold one upgrade session, from the
 * update notice to installing the APK. A public dialog method stores the update data and the
 * activity and sets downloading, which blocks a second session. Confirming opens a progress dialog
 * and starts DownloadTask on a background thread. The task resumes into a temp file and reports
 * progress and completion through the handler. Failures go through retryDownload, which after
 * three retries shows a dialog that opens the APK URL and ends the process. Stages are also posted
 * to a statistics endpoint.
 */
package cn.melvilix.xyou.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.model.tagLoginInfor;
import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.net.RequestSigner;
import cn.melvilix.xyou.view.DialogHelper;
import cn.melvilix.xyou.view.DialogListener;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序更新管理
 */
public class UpdateManager {

    private static UpdateManager instance;

    private DialogHelper progressDialog;
    private tagLoginInfor.tagUpdate updateInfo;
    private BaseActivity activity;
    /**
     * Set when an update dialog appears and cleared on decline, back press or the end of the
     * download; both show methods return early while it is set.
     */
    private boolean downloading;
    /**
     * Read only by the optional dialog, to decide whether declining records the version.
     */
    private int updateMode;
    /**
     * Reset to 0 only when the retry limit is reached.
     */
    private int retryCount;
    /**
     * Latest attempt, so that the back button and the retry callback can set or read its cancelled
     * flag.
     */
    private DownloadTask downloadTask;

    /**
     * 获取实例
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    private UpdateManager() {

    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * first calls getInstance. The codes are -1 for final failure, 100 for progress and 200 when
     * the APK is in place.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case -1:
                    downloading = false;
                    showInstallFailedDialog();
                    break;
                case 100:
                    if (message.arg1 != 0) {
                        // arg1 is bytes so far and arg2 is total bytes; 2048 of 8192 gives 25.0.
                        // Zero is skipped because the dialog already starts at 0.0.
                        String progressFormat = String.format(Locale.getDefault(), "%.1f", message.arg1 * 100f / message.arg2);
                        updateProgress(progressFormat);
                    }
                    break;
                case 200:
                    downloading = false;
                    if (progressDialog != null) progressDialog.dismiss();
                    DeviceUtils.installApkPath(message.obj.toString());
                    // Update type 0 ends the activity and the process once the installer is
                    // launched; other types keep the app running.
                    if (updateInfo.updateType == 0) {
                        activity.finish();
                        Process.killProcess(Process.myPid());
                    }
                    break;
            }
        }
    };

    /**
     * Posts the update type, a stage code (1 when the update dialog appears, 2 when downloading
     * starts) and the device and user tokens. A JSONException is only printed, and the request
     * still goes out with the fields already added.
     */
    private void reportStatus(int updateType, int status) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("action", "ApplicationUpgrade");
        JSONObject statData = new JSONObject();
        try {
            statData.put("type", updateType);
            statData.put("deviceToken", AppConfig.deviceToken);
            statData.put("userToken", AppConfig.userToken);
            statData.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paramMap.put("statData", statData);
        HttpClient.getInstance().post("POST", activity, "https://api.example/app/statistics", RequestSigner.sign(paramMap, "YOUR_ENCRYPT_KEY"), null);
    }

    private void updateProgress(String progress) {
        if (progressDialog != null) progressDialog.setProgress(progress);
    }

    /**
     * With no progress dialog yet in this session, it builds one and starts the download.
     * Otherwise it only shows the existing dialog again, without starting another download. A
     * forced upgrade cannot be dismissed by back or by an outside touch.
     */
    private void showDownloadDialog(final boolean force) {
        reportStatus(updateInfo.updateType, 2);
        if (progressDialog == null) {
            progressDialog = new DialogHelper(activity);
            progressDialog.setup(6, new DialogListener() {
                @Override
                public void onBackPressed() {
                    // This is cleared on back even when forced, where the dialog stays open and
                    // the download continues.
                    downloading = false;
                    if (!force) {
                        // Makes the download loop stop at its next chunk, and keeps a retry from
                        // being scheduled or run.
                        if (downloadTask != null) downloadTask.cancelled = true;
                        progressDialog.dismiss();
                    }
                }
            });
            updateProgress("0.0");
            if (force) {
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setPic(R.anim.app_update_ani);
            progressDialog.show();
            progressDialog.startPicAnimation();
            startDownload();
        } else {
            progressDialog.show();
            progressDialog.startPicAnimation();
        }
    }

    /**
     * Both paths end the activity and kill the process. The button first opens the APK URL with an
     * ACTION_VIEW intent, so the user can fetch it another way.
     */
    private void showInstallFailedDialog() {
        progressDialog.dismiss();
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.setup(2, new DialogListener() {
            @Override
            public void onOneButtonClick() {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.apkUrl));
                activity.startActivity(intent);
                activity.finish();
                Process.killProcess(Process.myPid());
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        dialog.setTitle("升级失败");
        dialog.setContent("监测您当前网络无法自动升级，建议您手动下载安装最新版本");
        dialog.setOneButtonText("好的");
        dialog.setOneButtonBackground(R.drawable.view_dialog_btn_one_purple_selector);
        dialog.setOneButtonTextColor(activity.getResources().getColor(R.color.white));
        dialog.show();
    }

    private void startDownload() {
        // An empty stored storage path ends the session with a toast asking for an SD card.
        if (TextUtils.isEmpty(SettingStore.getInstance().getString(SettingStore.storagePathKey, ""))) {
            Toast.makeText(activity.getApplicationContext(), "请插入sdcard卡再进行升级", Toast.LENGTH_LONG).show();
            downloading = false;
            progressDialog.dismiss();
        } else {
            // The temp file is named by the MD5 of the APK URL, so each retry of the same URL
            // resumes from the same partial file.
            String apkUrlMd5 = DeviceUtils.md5(updateInfo.apkUrl);
            final String tmpPath = FileUtil.getCacheDir() + "/" + apkUrlMd5;
            final String apkName = "xyou_client_android_" + updateInfo.versionName + ".apk";
            final String apkPath = FileUtil.getDownloadDir() + "/" + apkName;
            final File apkFile = new File(apkPath);
            LogUtil.error("tag", "down app exists " + apkFile.exists());

            Thread downloadThread = null;
            // An APK already in the download folder is installed at once only when its version
            // code is above the installed app's; otherwise it is deleted and downloaded again.
            if (apkFile.exists()) {
                int apkVersionCode = DeviceUtils.getApkVersionCode(apkPath);
                int versionCode = DeviceUtils.getAppVersionCode();
                LogUtil.error("tag", "down versionCode=" + apkVersionCode + ",installCode=" + versionCode);
                if (apkVersionCode > versionCode) {
                    downloading = false;
                    progressDialog.dismiss();
                    DeviceUtils.installApkPath(apkPath);
                    if (updateInfo.updateType == 0) {
                        activity.finish();
                        Process.killProcess(Process.myPid());
                    }
                    return;
                } else {
                    apkFile.delete();
                    downloadThread = new Thread(downloadTask = new DownloadTask(updateInfo.apkUrl, apkPath, tmpPath));
                }
            } else {
                downloadThread = new Thread(downloadTask = new DownloadTask(updateInfo.apkUrl, apkPath, tmpPath));
            }
            downloadThread.start();
        }
    }

    /**
     * Runs on the download thread after a failed attempt. Three retries are scheduled 3 seconds
     * apart on the handler, and a failure after the third sends -1. A download is therefore tried
     * at most four times before the failure dialog.
     */
    private void retryDownload() {
        if (retryCount >= 3) {
            retryCount = 0;
            handler.sendEmptyMessage(-1);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A back press during the wait cancels the retry.
                    if (downloadTask.cancelled) return;
                    retryCount++;
                    startDownload();
                }
            }, 3000);
        }
    }

    /**
     * 强制版本，点击升级后不会出现取消按钮
     */
    public void showUpdateDialog(BaseActivity activity, tagLoginInfor.tagUpdate updateModel, int updateMode) {
        // Ignored while another session is active, or when there is no APK URL.
        if (downloading) return;
        if (updateModel == null || TextUtils.isEmpty(updateModel.apkUrl)) return;
        downloading = true;
        // Clearing this makes showDownloadDialog build a new dialog and start a download for this
        // session.
        progressDialog = null;
        updateInfo = updateModel;
        this.activity = activity;
        this.updateMode = updateMode;

        reportStatus(updateInfo.updateType, 1);

        // First line holds the version name and the size in MB; the release notes follow.
        String size = ("版本:" + updateInfo.versionName) + ("     大小:" + updateInfo.apkSize + "M\n");
        final String content = size + updateInfo.updateContent;
        final DialogHelper dialog = new DialogHelper(activity);
        // Dialog type 2 has a single button, which starts a forced download.
        dialog.setup(2, new DialogListener() {
            @Override
            public void onOneButtonClick() {
                dialog.dismiss();
                showDownloadDialog(true);
            }
        });
        dialog.setTitle(AppConfig.updateDialogTitle);
        dialog.setContent(content);
        dialog.show();
    }

    /**
     * 选择升级，版本内容弹窗可下载安装
     */
    public void showOptionalUpdateDialog(BaseActivity activity, tagLoginInfor.tagUpdate updateModel, int updateMode) {
        if (downloading) return;
        if (updateModel == null || TextUtils.isEmpty(updateModel.apkUrl)) return;
        progressDialog = null;
        downloading = true;
        updateInfo = updateModel;
        this.activity = activity;
        this.updateMode = updateMode;
        reportStatus(updateInfo.updateType, 1);

        String size = ("版本:" + updateInfo.versionName) + ("     大小:" + updateInfo.apkSize + "M\n");
        final String content = size + updateInfo.updateContent;
        final DialogHelper dialog = new DialogHelper(activity);
        // Dialog type 1 has two buttons. The right one downloads without forcing; the left one or
        // back ends the session.
        dialog.setup(1, new DialogListener() {
            @Override
            public void onRightButtonClick() {
                dialog.dismiss();
                showDownloadDialog(false);
            }

            @Override
            public void onLeftButtonClick() {
                downloading = false;
                // Only update type 1 shown in update mode 2 stores the declined version under
                // ignoreVersion.
                if (updateInfo.updateType == 1 && UpdateManager.this.updateMode == 2) {
                    SettingStore.getInstance().putString("ignoreVersion", updateInfo.versionName);
                }
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
                downloading = false;
                if (updateInfo.updateType == 1 && UpdateManager.this.updateMode == 2) {
                    SettingStore.getInstance().putString("ignoreVersion", updateInfo.versionName);
                }
            }
        });
        dialog.setTitle(AppConfig.updateDialogTitle);
        dialog.setContent(content);
        dialog.show();
    }


    /**
     * One download attempt; each attempt, retries included, gets a new task on its own thread.
     */
    public class DownloadTask implements Runnable {

        private String url;
        private String apkPath;     //文件存放路径
        private String tempPath;    //缓存临时文件
        /**
         * Starts as the temp file's size and then counts appended bytes; it is sent as the
         * progress numerator.
         */
        private int downloadedBytes;
        /**
         * Set from the UI thread; read by the download loop and the retry callback.
         */
        private boolean cancelled;

        /**
         * @param apkPath 保存文件路径
         */
        public DownloadTask(String url, String apkPath, String tempPath) {
            this.url = url;
            this.tempPath = tempPath;
            this.apkPath = apkPath;
        }

        @Override
        public void run() {
            HttpURLConnection connDownloadSize = null;
            HttpURLConnection connDownloadFile = null;
            BufferedRandomAccessFile bfile = null;
            InputStream inputStream = null;
            try {
                URL downloadUrl = new URL(url);
                // This connection only reads the content length; the file itself comes from a
                // second connection.
                connDownloadSize = (HttpURLConnection) downloadUrl.openConnection();
                connDownloadSize.setConnectTimeout(5 * 1000);
                int fileSize = connDownloadSize.getContentLength();//这里看到总大小之后你可以对文件大小做判断
                // A length of zero or less, including an unknown length, counts as a failed
                // attempt.
                if (fileSize > 0) {
                    connDownloadFile = (HttpURLConnection) downloadUrl.openConnection();
                    connDownloadFile.setConnectTimeout(5 * 1000);

                    LogUtil.error("tag", "start down fileSize==" + fileSize);

                    File apkTmpFile = new File(tempPath);
                    downloadedBytes = DeviceUtils.getFileSize(tempPath);
                    // A temp file as long as the whole APK, or longer, is discarded and the
                    // download restarts at byte 0.
                    if (downloadedBytes >= fileSize) {
                        apkTmpFile.delete();
                        downloadedBytes = 0;
                    }
                    connDownloadFile.setRequestMethod("GET");
                    // Resumes after the saved bytes: with 30000 of 100000 saved, the request asks
                    // for bytes=30000-100000, and writing starts at offset 30000.
                    connDownloadFile.setRequestProperty("RANGE", "bytes=" + downloadedBytes + "-" + fileSize);
                    // rwd mode makes each underlying write of file content reach storage
                    // synchronously.
                    bfile = new BufferedRandomAccessFile(apkTmpFile, "rwd");
                    bfile.seek(downloadedBytes);
                    inputStream = connDownloadFile.getInputStream();
                    byte[] buffer = new byte[1024 * 4 + 2];
                    int size = 0;
                    long lastTick = System.currentTimeMillis() / 100;
                    // Each read of up to 4098 bytes is written and followed by one progress
                    // message.
                    while ((size = inputStream.read(buffer)) != -1) {
                        if (cancelled) {
                            break;
                        }
                        bfile.write(buffer, 0, size);
                        downloadedBytes += size;

                        Message message = new Message();
                        message.what = 100;
                        message.arg1 = downloadedBytes;
                        message.arg2 = fileSize;
                        handler.sendMessage(message);

                        if ((System.currentTimeMillis() / 100) != lastTick) {
                            lastTick = System.currentTimeMillis() / 100;
                        }
                    }
                    // Buffered bytes must reach the file before the size check and the rename.
                    bfile.flush();
                    // Only a count equal to the reported length is complete; a shorter count is
                    // retried unless cancelled. If the rename fails, nothing is sent.
                    if (downloadedBytes == fileSize) {
                        //更名成功才安装APK
                        File apkFile = new File(apkPath);
                        if (apkTmpFile.renameTo(apkFile)) {
                            Message message = new Message();
                            message.what = 200;
                            message.obj = apkPath;
                            handler.sendMessage(message);
                        }
                    } else {
                        if (!cancelled) retryDownload();
                    }
                } else {
                    retryDownload();
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryDownload();
            } finally {
                // Streams are closed and both connections are released whether the attempt
                // succeeded, failed or was cancelled.
                StreamCloser.closeQuietly(bfile, inputStream);
                try {
                    if (connDownloadFile != null) connDownloadFile.disconnect();
                    if (connDownloadSize != null) connDownloadSize.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
