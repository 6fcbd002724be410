/*
 * Runs each backend request on one of three pool threads and posts the outcome back to the main
 * thread. post rewrites the address onto the configured base. send encodes the parameters as a
 * form and reads the reply body. The pool task turns that body, or any exception, into a code,
 * message and data, and then a main-thread runnable notifies the activity and the callback. Every
 * caller shares the pool and the main-thread handler through the single instance.
 */
package cn.melvilix.xyou.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.utils.LogUtil;
import cn.melvilix.xyou.utils.SettingStore;
import cn.melvilix.xyou.utils.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends form requests to the backend and answers on the main thread. The host of each address is
 * replaced by the base address in the "apiBase" setting (R.string.api_base by default). A reply
 * is JSON {"code", "msg", "data"}: code 0 hands data to onSuccess, any other code and any network
 * error (-1) go to onFailure.
 */
public class HttpClient {

    public static final String KEY_API_BASE = "apiBase";
    private static HttpClient instance;
    /**
     * At most three requests run at once; any further ones wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Results are posted to this handler, so the activity and callback are always notified on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lazily creates the one shared client; it is synchronized so that two threads cannot each
     * build one.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) instance = new HttpClient();
        return instance;
    }

    public void post(final String method, final Context context, String url, final Map<String, Object> params,
                     final BaseActivity.ApiCallback callback) {
        String address = url;
        try {
            URL given = new URL(url);
            // getFile keeps both path and query, so an address ending in /api/login?x=1 is sent to
            // the base address followed by /api/login?x=1.
            address = SettingStore.getInstance().getString(KEY_API_BASE, context.getString(R.string.api_base)) + given.getFile();
        } catch (Exception e) {
            // A malformed url is logged and then sent unchanged.
            LogUtil.error("HttpClient", "bad url " + url);
        }
        final String target = address;
        // Describes the request only for onFailure; it plays no part in what send transmits.
        final RequestSigner request = new RequestSigner(target, params);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                Object data = null;
                try {
                    JSONObject reply = new JSONObject(send(method, target, params));
                    // A reply without a numeric code counts as failure (-1), never as success.
                    code = reply.optInt("code", -1);
                    msg = reply.optString("msg");
                    // data stays null unless the reply's data field is a JSON object.
                    data = reply.optJSONObject("data");
                } catch (Exception e) {
                    // Network errors, bodies that are not JSON, and empty bodies all end here as
                    // code -1 with the exception message.
                    code = -1;
                    msg = String.valueOf(e.getMessage());
                }
                final int resultCode = code;
                final String resultMsg = msg;
                final Object resultData = data;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is told before the callback check, so it hears about every
                        // request, even one sent without a callback.
                        if (context instanceof BaseActivity) ((BaseActivity) context).onRequestDone();
                        if (callback == null) return;
                        if (resultCode == 0) callback.onSuccess(resultData);
                        else callback.onFailure(resultCode, resultMsg, request);
                    }
                });
            }
        });
    }

    /**
     * Builds a URL-encoded form in the map's iteration order, so a name of "a b" and an n of 1
     * give name=a+b&n=1, and returns the whole reply body as text.
     */
    private static String send(String method, String address, Map<String, Object> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        boolean get = "GET".equals(method);
        // GET carries the form in the query string; POST sends it as the request body.
        HttpURLConnection conn = (HttpURLConnection) new URL(get ? address + "?" + form : address).openConnection();
        InputStream in = null;
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(get ? "GET" : "POST");
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is written and closed before getResponseCode, which is the call that
                // completes the exchange.
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            // Statuses of 400 and above are read from the error stream so the backend's JSON error
            // still reaches the parser; a missing stream yields an empty body.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while (in != null && (len = in.read(buffer)) != -1) body.write(buffer, 0, len);
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike, so the stream and the connection are always
            // released.
            StreamCloser.closeQuietly(in);
            conn.disconnect();
        }
    }
}
