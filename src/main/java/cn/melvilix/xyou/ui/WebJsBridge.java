/*
 * Connects pages in a WebView to the hosting activity in both directions. Methods marked
 * @JavascriptInterface take calls from page script and log them. Most of them then post their work
 * through one Handler onto the thread that built the bridge. There they show dialogs and toasts,
 * copy text, open links, and hand payment, share, login, cache and update requests to the
 * activity. The public non-annotated methods go the other way, running script or loading a URL in
 * the same WebView. Login keeps per-provider callback URLs in AppConfig between the request and
 * loginResult, and clickOnJump keeps the last jump and its time so it can drop quick repeats.
 */
package cn.melvilix.xyou.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.model.tagJsDialog;
import cn.melvilix.xyou.model.tagJsJump;
import cn.melvilix.xyou.utils.ActivityUtil;
import cn.melvilix.xyou.utils.GsonUtil;
import cn.melvilix.xyou.utils.LogUtil;
import cn.melvilix.xyou.utils.SettingStore;
import cn.melvilix.xyou.view.DialogHelper;
import cn.melvilix.xyou.view.DialogListener;
import cn.melvilix.xyou.view.ViewWeb;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four fields are assigned only in the constructor, so one bridge stays tied to the activity,
 * WebView and ViewWeb it was built with.
 */
public class WebJsBridge {

    private BaseActivity activity;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * runs the constructor; posted Runnables run there one after another in post order.
     */
    private Handler handler;
    private WebView webView;
    private ViewWeb viewWeb;

    /**
     * The bridge registers itself with the activity through setJsBridge before the Handler is
     * created; nothing is posted during construction, so that order has no effect here.
     */
    public WebJsBridge(BaseActivity activity, WebView webView, ViewWeb viewWeb) {
        this.activity = activity;
        this.webView = webView;
        this.viewWeb = viewWeb;
        activity.setJsBridge(this);
        handler = new Handler();
    }

    /**
     * Acts on a parsed jump in two stages: first the type switch, then the data flags.
     * dialogHelper may be null, as clickOnJump passes it, and only the dismiss calls check for
     * that. A null jump does nothing.
     */
    private void handleJump(DialogHelper dialogHelper, tagJsJump jump) {
        if (jump != null) {
            // Type -1 dismisses and finishes the activity, 0 only dismisses, 1 opens data.url in
            // an outside app, and 2 opens WebActivity. Any other type skips the switch but still
            // reaches the flag checks below.
            switch (jump.type) {
                case -1:
                    if (dialogHelper != null) dialogHelper.dismiss();
                    ActivityUtil.finish(activity);
                    break;
                case 0:
                    if (dialogHelper != null) dialogHelper.dismiss();
                    break;
                case 1:
                    try {
                        // Any exception here, such as no app accepting the view intent, is
                        // swallowed, so the screen simply stays as it was.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump.data.url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    Bundle bundle = new Bundle();
                    // The whole jump object, not just its data, is serialized back to JSON and
                    // handed to the new WebActivity under the key "data".
                    bundle.putString("data", new Gson().toJson(jump));
                    ActivityUtil.startActivity(activity, WebActivity.class, bundle);
                    break;
            }

            // These flags apply whatever the type was. For example, type 2 with isCloseSelf 1
            // first starts WebActivity and then finishes the current activity.
            if (jump.data != null){
                if (jump.data.isCloseSelf == 1){
                    ActivityUtil.finish(activity);
                }else {
                    // refreshFlag is read only when isCloseSelf is not 1, because a finishing
                    // activity has nothing left to refresh.
                    if (jump.data.refreshFlag == 1){
                        activity.setNeedRefresh(true);
                    }
                }

            }
        }
    }

    /**
     * Used for button callbacks: a null or empty callback URL is skipped, so buttons without a
     * callback just close.
     */
    private void loadUrl(String url){
        if(!TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }

    /**
     * Builds a DialogHelper from a JSON payload on the Handler thread. The payload's type picks
     * the layout and which button fields (oneBtn, or leftBtn and rightBtn) are read. Each button's
     * callback URL and btnAction are wired to its click.
     */
    @JavascriptInterface
    public void showDialog(final String data) {
        LogUtil.error("tag", "showDialog data==" + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The JSONObject is constructed inside the posted Runnable, so a malformed
                    // string fails on the Handler thread and is caught below.
                    final tagJsDialog dialogModel = GsonUtil.fromJson(new JSONObject(data), tagJsDialog.class);
                    if (dialogModel != null) {
                        final DialogHelper dialogHelper = new DialogHelper(activity);
                        // Maps the payload type to the DialogHelper layout code: 1→1, 2→2, 3→5,
                        // 4→4, and anything else to 0. Payload 3 therefore asks DialogHelper for
                        // layout 5.
                        int dialogType = 0;
                        if (dialogModel.type == 1) {
                            dialogType = 1;
                        } else if (dialogModel.type == 2) {
                            dialogType = 2;
                        } else if (dialogModel.type == 3){
                            dialogType = 5;
                        } else if (dialogModel.type == 4){
                            dialogType = 4;
                        }
                        dialogHelper.setup(dialogType, new DialogListener() {

                            @Override
                            public void onOneButtonClick() {
                                // Each button handler follows the same order: dismiss, load the
                                // button's callback URL in this WebView, then run its btnAction
                                // through handleJump.
                                dialogHelper.dismiss();

                                loadUrl(dialogModel.oneBtn.callback);

                                handleJump(dialogHelper, dialogModel.oneBtn.btnAction);
                            }

                            @Override
                            public void onLeftButtonClick() {
                                dialogHelper.dismiss();

                                loadUrl(dialogModel.leftBtn.callback);

                                handleJump(dialogHelper, dialogModel.leftBtn.btnAction);
                            }

                            @Override
                            public void onRightButtonClick() {
                                dialogHelper.dismiss();

                                loadUrl(dialogModel.rightBtn.callback);

                                handleJump(dialogHelper, dialogModel.rightBtn.btnAction);
                            }

                            @Override
                            public void onBackPressed() {
                                // The back key closes the dialog only when backEnable is 1;
                                // otherwise it is ignored.
                                if (dialogModel.backEnable == 1){
                                    dialogHelper.dismiss();
                                }
                            }
                        });
                        // Cancelability follows the same backEnable flag as the back-key handler,
                        // so both agree on whether the dialog can be left without a button.
                        if (dialogModel.backEnable == 1) {
                            dialogHelper.setCancelable(true);
                        } else {
                            dialogHelper.setCancelable(false);
                        }
                        dialogHelper.setContent(dialogModel.content);
                        // contentGravity 2 centers the text, 1 centers it vertically and aligns it
                        // left, and any other value passes 0 to setContentGravity.
                        int contentGravity = 0;
                        if (dialogModel.contentGravity == 2) {
                            contentGravity = Gravity.CENTER;
                        } else if (dialogModel.contentGravity == 1) {
                            contentGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        }
                        dialogHelper.setContentGravity(contentGravity);
                        // Payload types 1 and 4 style two buttons and types 2 and 3 style one
                        // button. Only types 1 and 2 set a title, so 4 is an untitled two-button
                        // dialog and 3 an untitled one-button dialog.
                        switch (dialogModel.type) {
                            case 1:
                                dialogHelper.setLeftButtonText(dialogModel.leftBtn.btnText);
                                // btnBg 1 selects gray text on the plain selector; any other value
                                // selects white text on the purple selector. The same rule holds
                                // for every button below.
                                if (dialogModel.leftBtn.btnBg == 1) {
                                    dialogHelper.setLeftButtonTextColor(activity.getResources().getColor(R.color.gray_969696));
                                    dialogHelper.setLeftButtonBackground(R.drawable.view_dialog_btn_left_selector);
                                } else {
                                    dialogHelper.setLeftButtonTextColor(activity.getResources().getColor(R.color.white));
                                    dialogHelper.setLeftButtonBackground(R.drawable.view_dialog_btn_purple_left_selector);
                                }
                                dialogHelper.setRightButtonText(dialogModel.rightBtn.btnText);
                                if (dialogModel.rightBtn.btnBg == 1) {
                                    dialogHelper.setRightButtonTextColor(activity.getResources().getColor(R.color.gray_969696));
                                    dialogHelper.setRightButtonBackground(R.drawable.view_dialog_btn_right_selector);
                                } else {
                                    dialogHelper.setRightButtonTextColor(activity.getResources().getColor(R.color.white));
                                    dialogHelper.setRightButtonBackground(R.drawable.view_dialog_btn_purple_right_selector);
                                }
                                dialogHelper.setTitle(dialogModel.title);
                                break;
                            case 2:
                                dialogHelper.setOneButtonText(dialogModel.oneBtn.btnText);
                                if (dialogModel.oneBtn.btnBg == 1) {
                                    dialogHelper.setOneButtonTextColor(activity.getResources().getColor(R.color.gray_969696));
                                    dialogHelper.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
                                } else {
                                    dialogHelper.setOneButtonTextColor(activity.getResources().getColor(R.color.white));
                                    dialogHelper.setOneButtonBackground(R.drawable.view_dialog_btn_one_purple_selector);
                                }
                                dialogHelper.setTitle(dialogModel.title);
                                break;
                            case 3:
                                dialogHelper.setOneButtonText(dialogModel.oneBtn.btnText);
                                if (dialogModel.oneBtn.btnBg == 1) {
                                    dialogHelper.setOneButtonTextColor(activity.getResources().getColor(R.color.gray_969696));
                                    dialogHelper.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
                                } else {
                                    dialogHelper.setOneButtonTextColor(activity.getResources().getColor(R.color.white));
                                    dialogHelper.setOneButtonBackground(R.drawable.view_dialog_btn_one_purple_selector);
                                }
                                break;
                            case 4:
                                dialogHelper.setLeftButtonText(dialogModel.leftBtn.btnText);
                                if (dialogModel.leftBtn.btnBg == 1) {
                                    dialogHelper.setLeftButtonTextColor(activity.getResources().getColor(R.color.gray_969696));
                                    dialogHelper.setLeftButtonBackground(R.drawable.view_dialog_btn_left_selector);
                                } else {
                                    dialogHelper.setLeftButtonTextColor(activity.getResources().getColor(R.color.white));
                                    dialogHelper.setLeftButtonBackground(R.drawable.view_dialog_btn_purple_left_selector);
                                }
                                dialogHelper.setRightButtonText(dialogModel.rightBtn.btnText);
                                if (dialogModel.rightBtn.btnBg == 1) {
                                    dialogHelper.setRightButtonTextColor(activity.getResources().getColor(R.color.gray_969696));
                                    dialogHelper.setRightButtonBackground(R.drawable.view_dialog_btn_right_selector);
                                } else {
                                    dialogHelper.setRightButtonTextColor(activity.getResources().getColor(R.color.white));
                                    dialogHelper.setRightButtonBackground(R.drawable.view_dialog_btn_purple_right_selector);
                                }
                                break;
                        }
                        // The dialog is shown only after the listener, cancelability, content and
                        // button styling have been applied.
                        dialogHelper.show();
                    }
                } catch (JSONException e) {
                    // A malformed payload only prints a stack trace, so no dialog appears and the
                    // page gets no reply.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The JSON string reaches the activity unparsed, together with the name of the script function
     * meant to receive the outcome.
     */
    @JavascriptInterface
    public void wxPay(final String data, final String callbackfunction) {
        LogUtil.error("tag", "wxPay() data--->" + data + ",callbackfuction---->" + callbackfunction);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startWxPay(data, callbackfunction);
            }
        });
    }

    /**
     * Only the callback function name is passed; this entry takes no payload.
     */
    @JavascriptInterface
    public void aliPay(final String callbackfunction) {
        LogUtil.error("tag", "aliPay() callbackfuction---->" + callbackfunction);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startAliPay(callbackfunction);
            }
        });
    }

    /**
     * Each share entry differs only in the code it passes to startShare: this one 3,
     * wxtimelineShare 4, qqShare 1 and qqzoneShare 2.
     */
    @JavascriptInterface
    public void wxShare(final String data, final String callbackfunction) {
        LogUtil.error("tag", "wxShare data----->" + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startShare(3, data, callbackfunction);
            }
        });
    }

    @JavascriptInterface
    public void wxtimelineShare(final String data, final String callbackfunction) {
        LogUtil.error("tag", "wxtimelineShare data----->" + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startShare(4, data, callbackfunction);
            }
        });
    }

    @JavascriptInterface
    public void qqShare(final String data, final String callbackfunction) {
        LogUtil.error("tag", "qqShare data----->" + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startShare(1, data, callbackfunction);
            }
        });
    }

    @JavascriptInterface
    public void qqzoneShare(final String data, final String callbackfunction) {
        LogUtil.error("tag", "qqzoneShare data----->" + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startShare(2, data, callbackfunction);
            }
        });
    }

    /**
     * The callback name is passed through; clearCacheResult runs it only when it is non-empty.
     */
    @JavascriptInterface
    public void clearCache(final String callbackfunction) {
        LogUtil.error("tag", "clearCache (" + callbackfunction + ")");
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.clearCache(callbackfunction);
            }
        });
    }

    /**
     * Hands the raw payload string to the activity's update check on the Handler thread.
     */
    @JavascriptInterface
    public void appUpdate(final String data) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                activity.checkAppUpdate(data);
            }
        });
    }

    /**
     * Returns 1 to the script right away, before the posted copy has run, so the return value does
     * not confirm the copy.
     */
    @JavascriptInterface
    public int textCopy(final String text, final String sucToast) {
        handler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // ClipData and this ClipboardManager need API 11 or higher; on older devices
                // nothing is copied, but the toast still shows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("xyouText", text);
                    clipboardManager.setPrimaryClip(clipData);
                }
                // The toast text comes from the page; a null or empty sucToast copies silently.
                if (!TextUtils.isEmpty(sucToast)) {
                    Toast.makeText(activity.getApplicationContext(), sucToast, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return 1;
    }

    /**
     * duration 1 gives a long toast and any other value a short one. Null or empty text shows
     * nothing.
     */
    @JavascriptInterface
    public void showToast(final String text, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(text)) {
                    (duration == 1 ? Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG)
                            : Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT)).show();
                }
            }
        });
    }

    /**
     * Opens the URL in whatever app handles a view intent; parse or launch failures are swallowed
     * without telling the page.
     */
    @JavascriptInterface
    public void openBrowser(final String url) {
        LogUtil.error("tag", "openBrowser url----->" + url);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Starts as an empty string, so the very first clickOnJump always passes the repeat check.
     */
    private String lastJumpData = "";
    /**
     * Updated on suppressed calls too, so the one-second window restarts with each repeat.
     */
    private long lastJumpTime;

    // The same jump repeated within one second is ignored
    @JavascriptInterface
    public void clickOnJump(final String jumpData) {
        // Example with the same data at 0, 600 and 1300 ms: the call at 0 runs. The call at 600 is
        // dropped and moves lastJumpTime to 600. At 1300 only 700 ms have passed, so that call is
        // dropped as well. A burst of identical calls runs only once.
        if (TextUtils.isEmpty(lastJumpData) || !lastJumpData.equals(jumpData) || System.currentTimeMillis() - lastJumpTime >= 1000) {
            lastJumpData = jumpData;
            lastJumpTime = System.currentTimeMillis();
            LogUtil.error("tag", "jump data==" + jumpData);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        tagJsJump jump = GsonUtil.fromJson(new JSONObject(jumpData), tagJsJump.class);
                        handleJump(null, jump);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // This refresh is what stretches the window: the repeats must pause for a full second
            // before the same jump runs again.
            lastJumpTime = System.currentTimeMillis();
        }
    }

    /**
     * Asks ViewWeb to stop its game service on the Handler thread.
     */
    @JavascriptInterface
    public void stopFrontService() {
        LogUtil.error("tag", "stopFrontService()");
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewWeb.stopGameService();
            }
        });
    }

    /**
     * Passes the game name and icon URL unchanged to ViewWeb to start its game service.
     */
    @JavascriptInterface
    public void showFrontService(final String gameName, final String iconUrl) {
        LogUtil.error("tag", "showFrontService--> gameName:" + gameName + ", iconurl:" + iconUrl);
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewWeb.startGameService(gameName, iconUrl);
            }
        });
    }

    /**
     * Returns synchronously to the script and turns a null or empty AppConfig.deviceToken into an
     * empty string.
     */
    @JavascriptInterface
    public String getDeviceToken(){
        if (!TextUtils.isEmpty(AppConfig.deviceToken)){
           return AppConfig.deviceToken;
        }
        return "";
    }

    /**
     * Unlike most entries here, this one runs inline rather than through the Handler. It stores
     * the token in AppConfig, persists it under "userToken", and then calls onUserTokenSet and
     * refreshUserState in that order.
     */
    @JavascriptInterface
    public void setUserToken(final String token) {
        LogUtil.error("tag", "js setUserToken");
        AppConfig.userToken = token;
        SettingStore.getInstance().putString("userToken", AppConfig.userToken);
        SettingStore.getInstance().putString(AppConfig.deviceToken, "");
        activity.onUserTokenSet();
        activity.refreshUserState();
    }

    /**
     * Lets the page announce itself; the activity is told through onXyouDetected on the Handler
     * thread.
     */
    @JavascriptInterface
    public void isXYOU() {
        LogUtil.error("tag", "JsXyou isXYOU()");
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.onXyouDetected();
            }
        });
    }

    @JavascriptInterface
    public void onlineService(final String data) {
        LogUtil.error("tag", "onlineService data==" + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // data is appended as-is to the end of an already URL-encoded query, so the page
                // must supply it in a form that fits that position.
                intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + data));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // A launch failure, such as no app handling this scheme, shows a short toast
                    // instead of opening anything.
                    Toast.makeText(activity.getApplicationContext(), "请先安装QQ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Tries to open the URL in an outside app. If that fails, it shows a one-button dialog built
     * from string resources, which closes on its button, the back key or a tap outside.
     */
    @JavascriptInterface
    public void onlineFeedback(final String url) {
        LogUtil.error("tag", "onlineService data==" + url);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    final DialogHelper dialogHelper = new DialogHelper(activity);
                    // Layout code 2 is the one-button layout, matching setOneButtonTextRes and
                    // setOneButtonBackground below.
                    dialogHelper.setup(2, new DialogListener() {
                        @Override
                        public void onOneButtonClick() {
                            super.onOneButtonClick();
                            dialogHelper.dismiss();
                        }

                        @Override
                        public void onBackPressed() {
                            super.onBackPressed();
                            dialogHelper.dismiss();
                        }
                    });
                    dialogHelper.setTitleRes(R.string.feedback_fail);
                    dialogHelper.setContentRes(R.string.install_last_qq);
                    dialogHelper.setOneButtonBackground(R.drawable.view_dialog_btn_one_selector);
                    dialogHelper.setOneButtonTextRes(R.string.ok);
                    dialogHelper.setCancelable(true);
                    dialogHelper.setCanceledOnTouchOutside(true);
                    dialogHelper.show();
                }
            }
        });
    }

    /**
     * Runs inline on the calling thread; closePage is called without going through the Handler.
     */
    @JavascriptInterface
    public void close() {
        LogUtil.error("tag", "JsXyou close()");
        activity.closePage();
    }

    /**
     * The URL is stored before posting so that loginResult can read it back under loginWay 1.
     * wxLogin uses 2 and wbLogin uses 3, and these codes must match the switch in loginResult.
     */
    @JavascriptInterface
    public void qqLogin(String url) {
        AppConfig.qqLoginUrl = url;
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startLogin(1);
            }
        });
    }

    @JavascriptInterface
    public void wxLogin(String url) {
        AppConfig.wxLoginUrl = url;
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startLogin(2);
            }
        });
    }

    @JavascriptInterface
    public void wbLogin(String url) {
        AppConfig.wbLoginUrl = url;
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startLogin(3);
            }
        });
    }

    /**
     * The callback name and status are joined into a javascript: URL; for example "onShare" and 1
     * give javascript:onShare(1).
     */
    public void shareSuccessBack(String callbackfunction, int status) {
        LogUtil.error("tag", "share back to web: function==" + callbackfunction + ",result==" + status);
        webView.loadUrl("javascript:" + callbackfunction + "(" + status + ")");
    }

    /**
     * status is inserted without quotes, so the page reads it as a script expression; for example
     * "0" gives fn(0), not fn('0').
     */
    public void payResult(String callbackfunction, String status) {
        webView.loadUrl("javascript:" + callbackfunction + "(" + status + ")");
    }

    /**
     * Calls the function with no arguments, and does nothing when no callback name was given.
     */
    public void clearCacheResult(String callbackfunction) {
        if (!TextUtils.isEmpty(callbackfunction)) {
            LogUtil.error("tag", "clearCacheResult：" + callbackfunction);
            webView.loadUrl("javascript:" + callbackfunction + "()");
        }
    }

    /**
     * Both arguments are escaped and single-quoted, so any text arrives at wPushJump as a plain
     * string literal.
     */
    public void pushJump(String jumpId, String data) {
        webView.loadUrl("javascript:zhuanKeHelperTool.wPushJump('" + escapeJs(jumpId) + "','" + escapeJs(data) + "')");
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Picks the callback URL that qqLogin, wxLogin or wbLogin stored, appends a status parameter
     * named after the provider, and loads the URL only for a successful login on the main page's
     * host. A null webView skips everything.
     */
    public void loginResult(int loginWay, int status, String token) {
        LogUtil.error("tag", "login result: type:" + loginWay + ",result:" + status);
        if (webView != null) {
            String callbackUrl = "";
            String prefix = "";
            // A loginWay outside 1–3 leaves both strings empty, which produces "?=" below.
            switch (loginWay) {
                case 1:
                    callbackUrl = AppConfig.qqLoginUrl;
                    prefix = "qqStatus";
                    break;
                case 2:
                    callbackUrl = AppConfig.wxLoginUrl;
                    prefix = "wxStatus";
                    break;
                case 3:
                    callbackUrl = AppConfig.wbLoginUrl;
                    prefix = "wbStatus";
                    break;
            }
            LogUtil.error("tag", "login callback url pre---->" + callbackUrl);
            if (callbackUrl.contains("?")) {
                if (!callbackUrl.endsWith("?")) {
                    callbackUrl += "&";
                }
                callbackUrl += prefix + "=";
            } else {
                callbackUrl += "?" + prefix + "=";
            }
            // The token goes only to a page on the main page's host.
            if (status == 1 && TextUtils.equals(Uri.parse(callbackUrl).getHost(), Uri.parse(AppConfig.loginInfo.mainUrl).getHost())){
                callbackUrl = callbackUrl + status + "&token=" +token;
                webView.loadUrl(callbackUrl);
            }
        }
    }

}
