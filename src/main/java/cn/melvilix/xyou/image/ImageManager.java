/*
 * Fetches images by HTTP URL on a pool of five worker threads and reports progress, success or
 * failure on the main thread by posting CallbackDispatcher runnables that carry ImageMessage
 * values. loadImage answers from the memory cache, then the disk cache, before downloading, and
 * caches a decoded result according to the request's cacheMode; loadImageToFile streams the body
 * straight to a given path instead. The static loadingUrls list is shared by all calls and tasks:
 * a URL is added before work starts, and further requests for it are dropped until the task or
 * cache hit removes it. Failure codes used here are 1 for an empty request, 2 when no bytes
 * arrived and 3 when the bytes did not decode.
 */
package cn.melvilix.xyou.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.melvilix.xyou.utils.LogUtil;
import cn.melvilix.xyou.utils.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载管理类
 */
public class ImageManager {

    /**
     * Created on first use by getInstance and shared by every caller afterwards.
     */
    private static ImageManager instance;

    /**
     * Runs every NetworkLoadTask and FileDownloadTask, so at most five downloads proceed at once
     * and the rest wait in the pool's queue.
     */
    private ExecutorService executor;

    /**
     * Bound to the main looper, so each runnable posted here, and thus each callback dispatched
     * through it, runs on the UI thread.
     */
    private Handler handler;

    private MemoryCache memoryCache;

    private DiskCache diskCache;

    //正在下载
    private static List<String> loadingUrls = Collections.synchronizedList(new ArrayList<String>());

    private ImageManager() {
        executor = Executors.newFixedThreadPool(5);
        handler = new Handler(Looper.getMainLooper());
        memoryCache = new MemoryCache();
        diskCache = new DiskCache();
    }

    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    /**
     * 从服务器获取图片
     */
    private Bitmap loadBitmap(final ImageRequest request, DownloadCallback callback) {
        // Runs on a worker thread; every outcome reaches the callback through the handler, and a
        // null return tells the caller a failure has already been posted.
        Bitmap bitmap = null;
        byte[] bytes = download(request, callback);
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            handler.post(new CallbackDispatcher(request, new ImageMessage(ImageMessage.FAILURE, 2),
                    callback));
        }
        if (bitmap != null) {
            // Mode 0 stores in both caches, 1 on disk only, 2 in memory only; any other value
            // leaves the bitmap uncached.
            switch (request.cacheMode) {
                case 0:
                    diskCache.save(bitmap, request.url);
                    memoryCache.put(request.url, bitmap);
                case 1:
                    diskCache.save(bitmap, request.url);
                    break;
                case 2:
                    memoryCache.put(request.url, bitmap);
                    break;
            }
        } else if (bytes != null) {
            // Bytes arrived but BitmapFactory could not decode them, which is reported as code 3
            // rather than the code 2 used for a failed download.
            handler.post(new CallbackDispatcher(request, new ImageMessage(ImageMessage.FAILURE, 3),
                    callback));
        }
        return bitmap;
    }

    /**
     * 下载数据
     *
     * @param request  请求
     * @param callback 回调
     * @return 下载数据
     */
    private byte[] download(ImageRequest request, DownloadCallback callback) {
        // Buffers the whole response in memory; any exception, including a timeout, leaves result
        // null so the caller reports code 2.
        byte[] result = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5 * 1000); // 设置连接超时为5秒
            connection.setReadTimeout(15 * 1000); // 设置下载超时为15秒
            in = connection.getInputStream();
            out = new ByteArrayOutputStream();
            int len = -1;
            byte[] buffer = new byte[2048];
            int current = 0;//当前下载的总大小
            // getContentLength returns -1 when the server sends no length, which makes every
            // computed percent negative so the check below posts no progress at all.
            int totalSize = connection.getContentLength();//要下载的总大小
            int percent = 0;
            int oldPercent = -1;
            while ((len = in.read(buffer)) != -1) {
                if (len != -1) {
                    out.write(buffer, 0, len);
                    out.flush();
                }
                current += len;
                // Integer percent, e.g. 2048 of 10000 bytes gives 204800 / 10000 = 20.
                percent = current * 100 / totalSize;
                // Posts only when the whole percent changes, so a large file yields one progress
                // message per step rather than one per 2048-byte read.
                if (oldPercent != percent) {
                    if (percent >= 0 && percent <= 100) {
                        handler.post(new CallbackDispatcher(request, new ImageMessage(ImageMessage.PROGRESS, percent),
                                callback));
                    }
                    oldPercent = percent;
                }
            }
            result = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 异步获取图片
     */
    public void loadImage(ImageRequest request, DownloadCallback callback) {
        // Rejection happens synchronously on the calling thread with code 1; request may be null
        // here, and that null is passed to onFailed.
        if (request == null || TextUtils.isEmpty(request.url)) {
            if (callback != null) {
                callback.onFailed(request, 1);
            }
            return;
        }
        // Check and add under one lock so two threads cannot both register the same URL; a
        // duplicate request is dropped and its callback is never invoked.
        synchronized (loadingUrls) {
            if (loadingUrls.contains(request.url)) {
                LogUtil.error("ImageManager", "pic\uff1a" + request.url + "\t\tload task is exist");
                return;
            } else {
                loadingUrls.add(request.url);
            }
        }
        // A cache hit calls onLoaded on the calling thread, not via the handler, and frees the URL
        // at once so later requests are not blocked.
        Bitmap bitmap = getCachedBitmap(request.url);
        if (bitmap != null) {
            if (callback != null) {
                callback.onLoaded(request, bitmap);
            }
            loadingUrls.remove(request.url);
        } else {
            // The task removes the URL from loadingUrls when it finishes, whatever the outcome.
            executor.submit(new NetworkLoadTask(request, callback));
        }
    }

    /**
     * 异步下载图片并存储在指定路径
     */
    public void loadImageToFile(String url, String path, DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailed(null, 1);
            }
            return;
        }
        synchronized (loadingUrls) {
            if (loadingUrls.contains(url)) {
                LogUtil.error("ImageManager", "pic\uff1a" + url + "\t\tload task is exist");
                return;
            } else {
                loadingUrls.add(url);
            }
        }

        // An existing file at the target path is reused if it decodes, avoiding a second download.
        File file = new File(path);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                LogUtil.error("ImageManager", "pic\uff1a" + url + "\t has exist");
                if (callback != null) {
                    callback.onLoaded(null, bitmap);
                    loadingUrls.remove(url);
                    return;
                }
            } else {
                // An undecodable file is removed so the new download starts from an empty file.
                file.delete();
            }
        }
        executor.submit(new FileDownloadTask(url, path, callback));
    }

    /**
     * Streams the response body to the target file without buffering it in memory, then decodes
     * the file on the main thread to confirm the download before calling back.
     */
    class FileDownloadTask implements Runnable {
        private String url;
        private String path;
        private DownloadCallback callback;
        private File file;

        public FileDownloadTask(String url, String path, DownloadCallback callback) {
            this.url = url;
            this.path = path;
            this.callback = callback;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream inStream = null;
            OutputStream outStream = null;
            try {
                file = new File(path);
                connection = (HttpURLConnection) new URL(url).openConnection();
                inStream = connection.getInputStream();
                // Creates the file if absent; FileOutputStream then truncates any existing
                // content.
                file.createNewFile();
                outStream = new FileOutputStream(file);
                byte[] buffer = new byte[2048];
                int len = 0;
                while (len != -1) {
                    len = inStream.read(buffer);
                    if (len != -1) {
                        outStream.write(buffer, 0, len);
                    }
                }
                connection.disconnect();
                outStream.flush();
                outStream.close();
                inStream.close();

                // Decoding is deferred to the main thread after the streams are closed; a file
                // that fails to decode is deleted and reported as code 3.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if (callback != null) {
                            if (bitmap != null) {
                                callback.onLoaded(null, bitmap);
                            } else {
                                if (file != null) {
                                    file.delete();
                                }

                                callback.onFailed(null, 3);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Removes any partly written file and reports code 2, as for a download with no bytes.
                StreamCloser.closeQuietly(inStream, outStream);
                if (connection != null) {
                    connection.disconnect();
                }
                if (file != null) {
                    file.delete();
                }
                e.printStackTrace();
                handler.post(new CallbackDispatcher(null, new ImageMessage(ImageMessage.FAILURE, 2), callback));
            }
            // Reached after both the success and exception paths, so the URL is freed as soon as
            // the write ends, possibly before the posted callback has run.
            loadingUrls.remove(url);
        }
    }

    /**
     * 网络下载图片的任务
     */
    class NetworkLoadTask implements Runnable {

        //请求
        private ImageRequest request;

        private DownloadCallback callback;

        public NetworkLoadTask(ImageRequest request, DownloadCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        /**
         * Posts only SUCCESS here; loadBitmap has already posted any failure.
         */
        @Override
        public void run() {
            //从服务器获取新图片
            Bitmap bitmap = loadBitmap(request, callback);
            if (bitmap != null) {
                LogUtil.error("ImageManager", "pic\uff1a" + request.url + "  get from netWork success");
                handler.post(new CallbackDispatcher(request, new ImageMessage(ImageMessage.SUCCESS, bitmap), callback));
            }
            // Frees the URL on every outcome so the same image can be requested again.
            loadingUrls.remove(request.url);
        }
    }

    /**
     * 是否已经被缓存
     */
    public boolean isCached(String url) {
        // Consults only the disk cache, so an image held in memory alone (cacheMode 2) counts as
        // not cached.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return diskCache.contains(url);
    }


    public String getCachePath(String url) {
        return diskCache.getPath(url);
    }

    /**
     * 获取缓存的图片
     */
    public Bitmap getCachedBitmap(String url) {
        // Checks memory first, then disk; a disk hit is copied into the memory cache so the next
        // lookup skips the file read.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(url);//读取内存缓存
        if (bitmap == null) {
            bitmap = diskCache.get(url);//读取文件缓存
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
        }
        return bitmap;
    }
}
