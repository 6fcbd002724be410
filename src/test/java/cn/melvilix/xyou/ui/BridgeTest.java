/*
 * Drives each JsXyou bridge method against a started MainActivity and checks what the user would
 * get: dialogs, toasts, the clipboard, started activities, web view loads and reloads, and
 * notifications. Most calls run on the test thread and are followed by idle() to flush work the
 * bridge posts to the main looper. close and setUserToken run on a separate thread to show that
 * their UI part waits for the looper.
 */
package cn.melvilix.xyou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.melvilix.xyou.AppTestBase;
import cn.melvilix.xyou.R;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.utils.FileUtil;
import cn.melvilix.xyou.utils.SettingStore;

/** Each bridge call made as the page makes it: on the "JsXyou" object registered in the web view. */
public class BridgeTest extends AppTestBase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the web view calls the bridge: on a thread of its own, with the UI thread's work left to idle(). */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // join ensures the bridge call itself has returned, while whatever it posted to the main
        // looper stays queued until idle().
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    private static String button(int type, int bg, String callback, String action) {
        // button(1, 1, "", "null") gives btnText "b11", btnBg 1, an empty callback and a null
        // btnAction; the text tells the buttons apart.
        return "{\"btnText\":\"b" + type + bg + "\",\"btnBg\":" + bg + ",\"callback\":\"" + callback + "\",\"btnAction\":" + action + "}";
    }

    @Test
    public void showDialogShowsEachTypeWithItsButtonsAndColours() {
        MainActivity activity = startApp();
        int gray = activity.getResources().getColor(R.color.gray_969696);
        int white = activity.getResources().getColor(R.color.white);
        String btns = "\"oneBtn\":" + button(1, 1, "", "null") + ",\"leftBtn\":" + button(2, 1, "", "null")
                + ",\"rightBtn\":" + button(3, 0, "", "null");
        // type: title shown, one button shown, two buttons shown
        boolean[][] expected = {{true, false, true}, {true, true, false}, {false, true, false}, {false, false, true}};
        // Types 1 to 4 are shown in turn with the same buttons, and each dialog is dismissed at
        // the end so latestDialog gives the next one.
        for (int type = 1; type <= 4; type++) {
            bridge(activity).showDialog("{\"type\":" + type + ",\"title\":\"T\",\"content\":\"C\"," + btns + "}");
            idle();
            Dialog dialog = latestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("C", text(dialog, R.id.dialog_content));
            assertEquals(expected[type - 1][0], dialog.findViewById(R.id.dialog_title).getVisibility() == View.VISIBLE);
            assertEquals(expected[type - 1][1], dialog.findViewById(R.id.dialog_btn).getVisibility() == View.VISIBLE);
            assertEquals(expected[type - 1][2], dialog.findViewById(R.id.dialog_two_btns).getVisibility() == View.VISIBLE);
            // With one button, its text b11 and grey colour are checked; otherwise the left button
            // (btnBg 1) must be grey and the right (btnBg 0) white.
            if (expected[type - 1][1]) {
                assertEquals("b11", text(dialog, R.id.dialog_btn));
                assertEquals(gray, ((Button) dialog.findViewById(R.id.dialog_btn)).getCurrentTextColor());
            } else {
                assertEquals("b21", text(dialog, R.id.dialog_btn_left));
                assertEquals(gray, ((Button) dialog.findViewById(R.id.dialog_btn_left)).getCurrentTextColor());
                assertEquals(white, ((Button) dialog.findViewById(R.id.dialog_btn_right)).getCurrentTextColor());
            }
            dialog.dismiss();
        }
    }

    @Test
    public void dialogButtonCallsThePageAndRunsItsJump() {
        MainActivity activity = startApp();
        // The one button carries a page callback and a type 2 jump to another page with
        // refreshFlag 1.
        bridge(activity).showDialog("{\"type\":2,\"backEnable\":1,\"oneBtn\":" + button(1, 0, "javascript:ok()",
                "{\"type\":2,\"data\":{\"url\":\"" + server.base() + "/page/index.html?p=2\",\"refreshFlag\":1}}") + "}");
        idle();
        // One click must dismiss the dialog, load the callback as a javascript: address, start
        // WebActivity on the jump address, and leave a reload for the next resume.
        latestDialog().findViewById(R.id.dialog_btn).performClick();
        assertFalse(latestDialog().isShowing());
        assertEquals("javascript:ok()", lastUrl(activity));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        assertEquals(server.base() + "/page/index.html?p=2", lastUrl(page));
        int reloads = shadowOf(webView(activity)).getReloadInvocations();
        // refreshFlag 1 shows here: resuming the launcher reloads its page exactly once.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(reloads + 1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void showDialogIgnoresBadJson() {
        MainActivity activity = startApp();
        // Malformed JSON must end with no dialog and no exception reaching the caller.
        bridge(activity).showDialog("{type:");
        idle();
        assertNull(latestDialog());
    }

    @Test
    public void toastAndCopyReachTheUser() {
        MainActivity activity = startApp();
        bridge(activity).showToast("hi", 1);
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        bridge(activity).textCopy("code-42", "copied");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openBrowserAndJumpOneOpenTheAddress() {
        MainActivity activity = startApp();
        bridge(activity).openBrowser("https://example.org/a");
        idle();
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge(activity).clickOnJump("{\"type\":1,\"data\":{\"url\":\"https://example.org/b\"}}");
        idle();
        // peek leaves the intent queued so the next line can still take it; a type 1 jump opens
        // the address in an outside VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().getAction());
        assertEquals("https://example.org/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void clickOnJumpRepeatedWithinASecondRunsOnce() {
        MainActivity activity = startApp();
        String jump = "{\"type\":2,\"data\":{\"url\":\"" + server.base() + "/page/index.html\"}}";
        // Two identical jumps back to back: only the first may start an activity, as the second
        // null shows.
        bridge(activity).clickOnJump(jump);
        bridge(activity).clickOnJump(jump);
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void jumpsThatCloseThePage() {
        MainActivity activity = startApp();
        // Type 0 and a malformed jump leave the activity open; type -1 finishes it, and so does a
        // type 2 jump with isCloseSelf 1 on a second launch.
        bridge(activity).clickOnJump("{\"type\":0}");
        bridge(activity).clickOnJump("{bad");
        idle();
        assertFalse(activity.isFinishing());
        bridge(activity).clickOnJump("{\"type\":-1}");
        idle();
        assertTrue(activity.isFinishing());
        MainActivity other = startApp();
        bridge(other).clickOnJump("{\"type\":2,\"data\":{\"url\":\"" + server.base() + "/x\",\"isCloseSelf\":1}}");
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void closeGoesBackInThePageAndFinishesAtTheExitAddress() throws Exception {
        MainActivity activity = startApp();
        shadowOf(webView(activity)).setCanGoBack(true);
        webView(activity).loadUrl(server.base() + "/page/other.html");
        // goBack is seen only after idle, so close hands it to the main looper; with canGoBack
        // true and an ordinary address the page steps back rather than finishing.
        onBridgeThread(bridge(activity)::close);
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        idle();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Loading the first listed exit address makes the next close finish the activity.
        webView(activity).loadUrl(AppConfig.exitUrlList[0]);
        onBridgeThread(bridge(activity)::close);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheEmptiesCachesAndCallsThePage() throws Exception {
        MainActivity activity = startApp();
        // A file placed in the cache folder must be gone after clearCache, which also clears the
        // web view cache and calls the named page function.
        File cached = new File(FileUtil.getCacheDir(), "pic");
        assertTrue(cached.createNewFile());
        bridge(activity).clearCache("cleared");
        idle();
        assertFalse(cached.exists());
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
        assertEquals("javascript:cleared()", lastUrl(activity));
    }

    @Test
    public void userTokenIsStoredAndOpenPagesRefresh() throws Exception {
        MainActivity activity = startApp();
        assertEquals(AppConfig.deviceToken, bridge(activity).getDeviceToken());
        MainActivity other = startApp();
        int reloads = shadowOf(webView(activity)).getReloadInvocations();
        WebJsBridge bridge = bridge(other);
        // The token is stored on the calling thread, but the calling page's reload waits for the
        // main looper; the other open activity reloads on its next resume.
        onBridgeThread(() -> bridge.setUserToken("ut-9"));
        assertEquals("ut-9", SettingStore.getInstance().getString("userToken", ""));
        assertEquals(0, shadowOf(webView(other)).getReloadInvocations());
        idle();
        assertEquals(1, shadowOf(webView(other)).getReloadInvocations());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(reloads + 1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void isXyouHidesTheLoadingCover() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.imgProgress).setVisibility(View.VISIBLE);
        bridge(activity).isXYOU();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgProgress).getVisibility());
    }

    @Test
    public void onlineServiceOpensQqOrAsksToInstallIt() {
        MainActivity activity = startApp();
        bridge(activity).onlineService("k1");
        idle();
        // The started address must end with the key k1 in percent-encoded form.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3Dk1"));
        // With activity checking on, an intent that no activity resolves fails to start, so the
        // bridge shows its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).onlineService("k1");
        idle();
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineFeedbackOpensTheAddressOrShowsItsFailure() {
        MainActivity activity = startApp();
        bridge(activity).onlineFeedback("https://example.org/f");
        idle();
        assertEquals("https://example.org/f", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).onlineFeedback("https://example.org/f");
        idle();
        // On failure a dialog titled feedback_fail appears, and its one button closes it.
        Dialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.feedback_fail), text(dialog, R.id.dialog_title));
        dialog.findViewById(R.id.dialog_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void frontServiceNoticeShowsAndStops() {
        MainActivity activity = startApp();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        bridge(activity).showFrontService("Game A", server.base() + "/img/welcome.png?icon");
        // The icon loads off the main thread, so await polls until the notice is posted.
        await(() -> shadowOf(manager).size() > 0);
        // android.title holds the builder's content title in the notice extras, and a large icon
        // shows the server's image was used.
        assertEquals("Game A", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
        assertTrue(shadowOf(manager).getAllNotifications().get(0).getLargeIcon() != null);
        bridge(activity).stopFrontService();
        idle();
        assertEquals(0, shadowOf(manager).size());
    }
}
