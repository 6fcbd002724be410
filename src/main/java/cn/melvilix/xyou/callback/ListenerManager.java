package cn.melvilix.xyou.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands results from the SDK entry activities to the registered listeners. Types: 2 WeChat login,
 * 3 WeChat pay, 4 WeChat share; codes: 0 failed, 1 success, 2 cancelled.
 */
public class ListenerManager {

    private static final ListenerManager instance = new ListenerManager();
    private final List<DataCallback> listeners = new ArrayList<>();

    public static ListenerManager getInstance() {
        return instance;
    }

    public synchronized void register(DataCallback listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void unregister(DataCallback listener) {
        listeners.remove(listener);
    }

    public void notifyResult(int type, int code, int subType, Object data) {
        List<DataCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (DataCallback listener : copy) {
            listener.onResult(code, type, subType, data);
        }
    }
}
