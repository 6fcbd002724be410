/*
 * Receives one result: a status code, a type and subtype pair, and an untyped data payload.
 */
package cn.melvilix.xyou.callback;

public interface DataCallback {

    void onResult(int code, int type, int subType, Object data);

}
