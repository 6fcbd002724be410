package cn.melvilix.xyou.net;

import cn.melvilix.xyou.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Signs request parameters: adds Timestamp and Nonce, then Sign, the upper-case md5 of the
 * parameters sorted by name as "name=value&..." followed by "key=" and the secret key. The server
 * checks Sign the same way. A signer instance describes one request and is handed back with its
 * failure.
 */
public class RequestSigner {

    public final String url;
    public final Map<String, Object> params;

    RequestSigner(String url, Map<String, Object> params) {
        this.url = url;
        this.params = params;
    }

    public static HashMap<String, Object> sign(Map<String, Object> params, String key) {
        HashMap<String, Object> signed = new HashMap<>(params);
        signed.put("Timestamp", System.currentTimeMillis() / 1000);
        signed.put("Nonce", UUID.randomUUID().toString().replace("-", ""));
        signed.put("Sign", signature(signed, key));
        return signed;
    }

    /** The signature of the parameters, leaving out any Sign among them. */
    public static String signature(Map<String, ?> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
            if (!"Sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        sb.append("key=").append(key);
        return DeviceUtils.md5(sb.toString()).toUpperCase();
    }
}
