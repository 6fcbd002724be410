package cn.melvilix.xyou.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Bitmaps kept in memory, up to an eighth of the heap, least recently used dropped first. */
class MemoryCache {

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    Bitmap get(String url) {
        return cache.get(url);
    }

    void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
