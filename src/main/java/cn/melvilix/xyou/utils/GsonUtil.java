/*
 * Converts an org.json JSONObject into an instance of the given class by turning it back into text
 * for Gson; any parse error yields null.
 */
package cn.melvilix.xyou.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

public class GsonUtil{

    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        Gson gson = new Gson();
        T fromJson = null;
        try {
            fromJson = gson.fromJson(json.toString(), clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fromJson;
    }
}
