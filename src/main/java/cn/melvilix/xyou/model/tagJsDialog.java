package cn.melvilix.xyou.model;

/**
 * A dialog asked for by the page: 1 two buttons with title, 2 one button with title, 3 one button,
 * 4 two buttons.
 */
public class tagJsDialog {

    public int type;
    public int backEnable;
    public String title;
    public String content;
    public int contentGravity;
    public JsButton oneBtn;
    public JsButton leftBtn;
    public JsButton rightBtn;

    public static class JsButton {
        public String btnText;
        public int btnBg;
        public String callback;
        public tagJsJump btnAction;
    }
}
