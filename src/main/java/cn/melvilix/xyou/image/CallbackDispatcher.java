/*
 * Runnable that forwards one image message to the matching callback method: success passes the
 * bitmap, progress the percent, and failure the error code.
 */
package cn.melvilix.xyou.image;

/** Delivers one ImageMessage to its callback on the thread that runs it. */
class CallbackDispatcher implements Runnable {

    private final ImageRequest request;
    private final ImageMessage message;
    private final DownloadCallback callback;

    CallbackDispatcher(ImageRequest request, ImageMessage message, DownloadCallback callback) {
        this.request = request;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A request without a callback is dropped without any notice.
        if (callback == null) return;
        // A message type matching none of the three cases does nothing.
        switch (message.type) {
            case ImageMessage.SUCCESS:
                callback.onLoaded(request, message.bitmap);
                break;
            case ImageMessage.PROGRESS:
                callback.onProgress(request, message.progress);
                break;
            case ImageMessage.FAILURE:
                callback.onFailed(request, message.code);
                break;
        }
    }
}
