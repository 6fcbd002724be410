/*
 * Fetches JSON by HTTP GET, but sends the request to a configurable base address instead of the
 * host in the given URL, keeping only the argument's path and query. The body is read in full, a
 * JSONP callback wrapper is removed, and the text is parsed into a JSONObject. A malformed URL, an
 * I/O or JSON error, or any status other than 200 is printed or skipped and yields null.
 */
package cn.melvilix.xyou.utils;

import cn.melvilix.xyou.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /** Base address that replaces the host of each sign-in service's address (R.string.sign_in_base by default). */
    public static final String KEY_SIGN_IN_BASE = "signInBase";

    public static JSONObject fetchJson(String reqUrl){

        JSONObject jsonObject = null;

        HttpURLConnection httpURLConnection = null;

        InputStream inputStream = null;
        ByteArrayOutputStream out = null;


        try {

            LogUtil.error("HttpConnectionUtil","reqUrl=="+reqUrl);

            // getFile returns the path plus query, so for a reqUrl whose path is /x and query y=1,
            // the request goes to the base followed by /x?y=1. The base comes from settings,
            // falling back to the string resource.
            URL url = new URL(SettingStore.getInstance().getString(KEY_SIGN_IN_BASE,
                    DeviceUtils.getAppContext().getString(R.string.sign_in_base)) + new URL(reqUrl).getFile());

            httpURLConnection = (HttpURLConnection) url.openConnection();
            // The 5000 ms limit applies to establishing the connection only.
            httpURLConnection.setConnectTimeout(5000);

            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("GET");
            LogUtil.error("HttpConnectionUtil","getResponseCode=="+httpURLConnection.getResponseCode());
            // The status is read twice, once for logging and once here. Any status other than 200
            // leaves jsonObject null.
            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){

                inputStream = httpURLConnection.getInputStream();


                out = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];

                int len = -1;

                while((len=inputStream.read(buf)) != -1){
                    out.write(buf, 0, len);
                }

                byte[] byteArray = out.toByteArray();

                // All bytes are gathered first and decoded once as UTF-8, so a multibyte character
                // split across two 1024-byte reads is not broken.
                String jsonStr = new String(byteArray, "UTF-8");

                // strip a JSONP "callback(...);" wrapper; for example, callback({"a":1}); becomes {"a":1}.
                jsonStr = jsonStr.trim();
                if (jsonStr.startsWith("callback(") && jsonStr.endsWith(");")) {
                    jsonStr = jsonStr.substring("callback(".length(), jsonStr.length() - 2);
                }
                LogUtil.error("tag","reqUrl="+reqUrl+",data--->"+jsonStr);

                jsonObject = new JSONObject(jsonStr);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        } finally {
            // Each resource is closed in its own try, so a failure closing one does not skip the
            // rest; the connection is released last.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }
        }


        return jsonObject;
    }
}
