package cn.melvilix.xyou.image;

/**
 * One picture to load. cacheMode: 0 memory and disk, 1 disk only, 2 memory only.
 */
public class ImageRequest {

    public String url;
    public int width;
    public int height;
    public int cacheMode;

    public ImageRequest(String url, int width, int height, int reserved, int cacheMode) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.cacheMode = cacheMode;
    }
}
