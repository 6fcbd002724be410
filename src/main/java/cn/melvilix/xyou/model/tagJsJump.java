package cn.melvilix.xyou.model;

/**
 * A jump asked for by the page: -1 closes the page, 0 closes the dialog, 1 opens the browser, 2
 * opens a web page of the app.
 */
public class tagJsJump {

    public int type;
    public JumpData data;

    public static class JumpData {
        public String url;
        public int isCloseSelf;
        public int refreshFlag;
    }
}
