/*
 * Drives the WeChat, Alipay, QQ and Weibo calls that bridge(activity) offers the page, starting
 * from a started MainActivity, and checks what the page gets back as the last javascript URL, plus
 * what the test server records. Each outside app is absent until install registers it with the
 * shadow package manager. Its answer is then played back: QQ and Weibo through the result of the
 * activity the app started, and WeChat by calling onResp on the app's own entry activities.
 * Main-looper work runs only when a test idles the looper, and slower results are polled for with
 * await.
 */
package cn.melvilix.xyou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import cn.melvilix.xyou.AppTestBase;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.wxapi.WXEntryActivity;
import cn.melvilix.xyou.wxapi.WXPayEntryActivity;

/** Pay, share and login as the page asks for them, with the answers of WeChat, QQ and Weibo. */
public class PayShareLoginTest extends AppTestBase {

    /**
     * Runs every task queued on the main looper, so callbacks posted back to the page have
     * happened before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app; WeChat comes with the signature its SDK checks. */
    private static void install(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        if (packageName.equals("com.tencent.mm")) {
            // WX_APP_SIGNATURE is a private static field, hence setAccessible and get(null) to
            // read the value the SDK compares with.
            Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            signature.setAccessible(true);
            info.signatures = new Signature[]{new Signature((String) signature.get(null))};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.metaData = new Bundle();
            // Only WeChat gets signatures and metadata; QQ and Weibo are installed with their
            // package name alone.
            info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The answer of the app that was handed the request, as startActivityForResult gets it back. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // getNextStartedActivity takes the next started intent not yet taken, so each answer must
        // follow the one bridge call whose activity it answers; receiveResult hands it back with
        // the request code that start used.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, resultCode, data);
        // The idle lets whatever the result handler posts to the main thread run before the caller
        // asserts.
        idle();
    }

    private static void wxAnswers(BaseResp resp, int errCode, boolean pay) {
        resp.errCode = errCode;
        // errCode is set before the handover, and the response goes to the pay entry activity for
        // payments and to the plain entry activity otherwise, as WeChat's return to the app would.
        if (pay) Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
        else Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        idle();
    }

    @Test
    public void wxPayReportsBadOrderMissingWeChatAndWeChatsAnswer() throws Exception {
        MainActivity activity = startApp();
        // Text that is not JSON gives the page 0 at once.
        bridge(activity).wxPay("not json", "paid");
        idle();
        assertEquals("javascript:paid(0)", lastUrl(activity));
        String order = "{\"appid\":\"wxa\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";
        // With a complete order but no WeChat installed, the page gets 3.
        bridge(activity).wxPay(order, "paid");
        idle();
        assertEquals("javascript:paid(3)", lastUrl(activity));
        install("com.tencent.mm");
        bridge(activity).wxPay(order, "paid");
        idle();
        // -2 is BaseResp.ErrCode.ERR_USER_CANCEL; a cancel inside WeChat reaches the page as 2.
        wxAnswers(new PayResp(), -2, true);
        assertEquals("javascript:paid(2)", lastUrl(activity));
    }

    @Test
    public void aliPayAnswersUnpaid() {
        MainActivity activity = startApp();
        // PayTask.payV2 answers resultStatus "4000" for every order, and the page gets 0; await
        // polls until that answer has come.
        bridge(activity).aliPay("paid");
        await(() -> "javascript:paid(0)".equals(lastUrl(activity)));
    }

    @Test
    public void qqSharesReportQqsAnswerAndTheBackendGetsIt() throws Exception {
        MainActivity activity = startApp();
        // QQ is not installed yet, so the share ends with 0, and the outcome is also reported to
        // the test server as a ShareResults statistic with shareId from the data's id, type 1 and
        // result 0.
        String data = "{\"id\":7,\"title\":\"t\",\"desc\":\"d\",\"url\":\"u\"}";
        bridge(activity).qqShare(data, "shared");
        await(() -> "javascript:shared(0)".equals(lastUrl(activity)) && server.statistics.size() > 0);
        Map<String, String> stat = server.statistics.get(server.statistics.size() - 1);
        assertEquals("ShareResults", stat.get("action"));
        JSONObject statData = new JSONObject(stat.get("statData"));
        assertEquals("7", statData.getString("shareId"));
        assertEquals("1", statData.getString("type"));
        assertEquals("0", statData.getString("result"));
        // Data without desc and url reports an empty shareId even though it carries id 8;
        // statistics.get(1) is this second report.
        bridge(activity).qqShare("{\"id\":8,\"title\":\"t\"}", "shared");
        await(() -> server.statistics.size() > 1);
        assertEquals("", new JSONObject(server.statistics.get(1).get("statData")).getString("shareId"));
        install("com.tencent.mobileqq");
        // With QQ installed, a cancelled Qzone share gives 2, and a QQ answer of ret 0 under
        // key_response gives 1.
        bridge(activity).qqzoneShare(data, "shared");
        idle();
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:shared(2)", lastUrl(activity));
        bridge(activity).qqShare(data, "shared");
        idle();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertEquals("javascript:shared(1)", lastUrl(activity));
    }

    @Test
    public void wxSharesNeedDataAndWeChatAndReportItsAnswer() throws Exception {
        MainActivity activity = startApp();
        // A title alone, with no desc or url, ends with 0.
        bridge(activity).wxShare("{\"title\":\"t\"}", "shared");
        idle();
        assertEquals("javascript:shared(0)", lastUrl(activity));
        // With complete data but no WeChat, a toast asks for WeChat and the callback "none" is
        // never called, so the last URL is still the earlier shared(0).
        bridge(activity).wxShare("{\"desc\":\"d\",\"url\":\"u\"}", "none");
        idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:shared(0)", lastUrl(activity));
        install("com.tencent.mm");
        // The WeChat start is recorded on the application, not on the activity, and it comes only
        // after a wait, so it is polled for.
        bridge(activity).wxShare("{\"desc\":\"d\",\"url\":\"u\",\"icon\":\"" + server.base() + "/img/welcome.png?wx\"}", "shared");
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        // errCode 0 on the share response gives the page 1.
        wxAnswers(new SendMessageToWX.Resp(), 0, false);
        assertEquals("javascript:shared(1)", lastUrl(activity));
        // a picture that cannot be had: WeChat gets the share once, with the launcher icon
        bridge(activity).wxShare("{\"desc\":\"d\",\"url\":\"u\",\"icon\":\"" + server.base() + "/img/missing.png\"}", "shared");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        // The sleep and idle give a second start, if there is one, time to be queued before the
        // check that none came.
        Thread.sleep(300);
        idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wxPictureSharesHandOverToWeChatAndJudgeByTheTimeAway() throws Exception {
        MainActivity activity = startApp();
        // type 5 and 6 come from the page as the same data with a picture
        activity.startShare(6, "{\"desc\":\"d\"}", "shared");
        // Without WeChat, type 6 ends with 3 straight away, with no idle needed.
        assertEquals("javascript:shared(3)", lastUrl(activity));
        install("com.tencent.mm");
        // not the welcome picture's address, which the welcome screen may still be loading
        activity.startShare(5, "{\"desc\":\"d\",\"icon\":\"" + server.base() + "/img/welcome.png?share\"}", "shared");
        // The picture share is polled for, since it starts only after the icon has been fetched.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", started[0].getComponent().getClassName());
        // The picture reaches ShareImgUI as an EXTRA_STREAM Uri.
        assertTrue(started[0].getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        // Resuming at once, as if the user came straight back from WeChat, counts as not shared:
        // 0.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals("javascript:shared(0)", lastUrl(activity));
        activity.startShare(6, "{\"desc\":\"d\"}", "away");
        // With no icon, the timeline share starts without any wait, and the text goes in
        // Kdescription.
        Intent timeline = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
        assertEquals("d", timeline.getStringExtra("Kdescription"));
        // Being away 3.1 s before the resume counts as shared: 1.
        Thread.sleep(3100);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals("javascript:away(1)", lastUrl(activity));
    }

    @Test
    public void wxLoginEndsWithThePageLoadedWithItsToken() throws Exception {
        MainActivity activity = startApp();
        // The page already has a query, so the status and token are joined with "&".
        String page = server.base() + "/page/index.html?from=wx";
        bridge(activity).wxLogin(page);
        idle();
        // Without WeChat, login only shows the install toast.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        install("com.tencent.mm");
        bridge(activity).wxLogin(page);
        idle();
        wxAnswers(new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, false);
        // A cancelled login leaves the token empty.
        assertEquals("", AppConfig.userToken);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c";
        wxAnswers(resp, 0, false);
        // A WeChat code "c" with errCode 0 is turned into a user token that starts with "ut-",
        // which comes later, hence await.
        await(() -> AppConfig.userToken.startsWith("ut-"));
        assertEquals(page + "&wxStatus=1&token=" + AppConfig.userToken, lastUrl(activity));
    }

    @Test
    public void qqLoginEndsWithThePageLoadedWithItsToken() throws Exception {
        MainActivity activity = startApp();
        install("com.tencent.mobileqq");
        bridge(activity).qqLogin(server.base() + "/page/index.html");
        idle();
        // QQ answers with a key_response JSON; the page has no query, so the status starts it with
        // "?".
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0,\"openid\":\"o\",\"access_token\":\"t\",\"expires_in\":\"60\"}"));
        await(() -> AppConfig.userToken.startsWith("ut-"));
        assertEquals(server.base() + "/page/index.html?qqStatus=1&token=" + AppConfig.userToken, lastUrl(activity));
    }

    @Test
    public void weiboLoginEndsWithThePageLoadedWithItsToken() throws Exception {
        MainActivity activity = startApp();
        install("com.sina.weibo");
        bridge(activity).wbLogin(server.base() + "/page/index.html");
        idle();
        // Weibo answers in plain extras.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "t").putExtra("uid", "42").putExtra("expires_in", "60"));
        await(() -> AppConfig.userToken.startsWith("ut-"));
        String page = lastUrl(activity), token = AppConfig.userToken;
        assertEquals(server.base() + "/page/index.html?wbStatus=1&token=" + token, page);
        // A second login with a page on another host still replaces the token (uid 43), but the
        // WebView is not sent there and keeps the last page.
        bridge(activity).wbLogin("http://elsewhere.example/page");
        idle();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "t").putExtra("uid", "43").putExtra("expires_in", "60"));
        await(() -> !AppConfig.userToken.equals(token));
        assertEquals(page, lastUrl(activity));
    }
}
