package cn.melvilix.xyou.model;

/** What the page shares; icon is an http address or inline image data after a comma. */
public class tagShareData {

    public int id;
    public String title;
    public String desc;
    public String url;
    public String icon;
}
