/*
 * Checks the app update: offered by the test server with the loaded config or sent by the page
 * through appUpdate, then the offer dialog, the download and the install intent. Downloads come
 * from the test server or from a server a test builds with apkServer, which counts requests and
 * can cut one answer short and hold it back. That lets resume, cancel and retry be observed. The
 * bytes of APK stand for the package, and the finished file in the download dir is compared with
 * them byte for byte.
 */
package cn.melvilix.xyou.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import cn.melvilix.xyou.AppTestBase;
import cn.melvilix.xyou.R;
import cn.melvilix.xyou.ui.MainActivity;

/** The update offered with the loaded config or asked for by the page, downloaded and installed. */
public class UpdateTest extends AppTestBase {

    /**
     * Any file of known bytes serves; only byte equality and the install intent are checked.
     */
    private static final Path APK = Paths.get("target/resources.ap_");

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling lets the click's posted work, such as the next dialog, run before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forcedUpdateResumesPartialDownloadAndInstalls() throws Exception {
        // updateType 0 makes the offer forced: shown at start with a single button.
        server.offerUpdate(APK, "9.9", 0);
        MainActivity activity = startApp();
        Dialog dialog = latestDialog();
        assertEquals("发现新版本", text(dialog, R.id.dialog_title));
        assertTrue(text(dialog, R.id.dialog_content).startsWith("版本:9.9"));
        byte[] apk = Files.readAllBytes(APK);
        // A file named by the md5 of the download URL in the cache dir holds an unfinished
        // download. Half the bytes written there leave only the rest to fetch, and the final file
        // equals the whole APK only if the two halves join.
        String tmp = FileUtil.getCacheDir() + "/" + DeviceUtils.md5(server.base() + "/download/app.apk");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(Arrays.copyOf(apk, apk.length / 2));
        }
        click(dialog, R.id.dialog_btn);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent carries the APK mime type and a content URI.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(FileUtil.getDownloadDir(), "xyou_client_android_9.9.apk")));
        // A forced update finishes the activity once the install is handed over.
        assertTrue(activity.isFinishing());
        await(() -> server.statistics.size() >= 2);
        // Two statistics are expected in order: status 1, then status 2.
        assertTrue(server.statistics.get(0).get("statData").contains("\"status\":1"));
        assertTrue(server.statistics.get(1).get("statData").contains("\"status\":2"));
    }

    @Test
    public void optionalUpdateTurnedDownAtLoadIsNotOfferedAgain() {
        // Version 1.0 is not newer, so no dialog appears.
        server.offerUpdate(APK, "1.0", 1);
        startApp();
        assertNull(latestDialog());
        server.offerUpdate(APK, "9.9", 1);
        startApp();
        Dialog offer = latestDialog();
        // The left button declines, recorded as ignoreVersion 9.9; the next start shows no dialog,
        // so the latest one is still the same object.
        click(offer, R.id.dialog_btn_left);
        assertEquals("9.9", SettingStore.getInstance().getString("ignoreVersion", ""));
        startApp();
        assertSame(offer, latestDialog());
    }

    @Test
    public void pageUpdateWithoutApkUrlOrStorageDoesNotDownload() {
        MainActivity activity = startApp();
        Dialog before = latestDialog();
        // Without apkUrl, nothing is offered.
        bridge(activity).appUpdate("{\"versionName\":\"9.9\",\"updateType\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, latestDialog());
        // With an empty storage path, the download button shows the sdcard toast and closes the
        // dialog.
        SettingStore.getInstance().putString(SettingStore.storagePathKey, "");
        bridge(activity).appUpdate("{\"versionName\":\"9.9\",\"updateType\":1,\"apkUrl\":\"" + server.base() + "/download/app.apk\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, latestDialog());
        Dialog offer = latestDialog();
        click(offer, R.id.dialog_btn_right);
        assertEquals("请插入sdcard卡再进行升级", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
        // The page can still offer again later, giving a new dialog.
        bridge(activity).appUpdate("{\"versionName\":\"9.9\",\"updateType\":1,\"apkUrl\":\"" + server.base() + "/download/app.apk\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(offer, latestDialog());
    }

    /** A download server of the test's own: /app.apk answers from the asked range, the next cut answer
     * only half of what is asked and once `go` opens; anything else is a 404. Counts the requests. */
    private static HttpServer apkServer(byte[] apk, AtomicInteger requests, AtomicBoolean cut, CountDownLatch go) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", ex -> {
            requests.incrementAndGet();
            String range = ex.getRequestHeaders().getFirst("Range");
            byte[] body = new byte[0];
            if (ex.getRequestURI().getPath().equals("/app.apk")) {
                // "bytes=400-" gives from 400; with a 1000-byte apk and cut set, half is true and
                // the body is bytes 400 to 699 (400 + 600 / 2 = 700, exclusive).
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                // getAndSet(false) cuts only the first ranged request after cut is set; an
                // unranged request is never cut.
                boolean half = range != null && cut.getAndSet(false);
                body = Arrays.copyOfRange(apk, from, half ? from + (apk.length - from) / 2 : apk.length);
                try {
                    // The cut answer waits on go before its status line is sent; the server's
                    // default single dispatcher thread answers nothing else meanwhile.
                    if (half) go.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Ranged answers are still 200, with no Content-Range; -1 declares no body, as for the
            // 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/app.apk") ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    @Test
    public void cutDownloadIsTakenUpAgainUnlessCancelled() throws Exception {
        byte[] apk = Files.readAllBytes(APK);
        AtomicInteger requests = new AtomicInteger();
        // cut starts true and the latch closed, so the first ranged answer is held.
        AtomicBoolean cut = new AtomicBoolean(true);
        CountDownLatch go = new CountDownLatch(1);
        HttpServer apks = apkServer(apk, requests, cut, go);
        try {
            MainActivity activity = startApp();
            String update = "{\"versionName\":\"9.9\",\"updateType\":1,\"apkUrl\":\"http://localhost:" + apks.getAddress().getPort() + "/app.apk\"}";
            bridge(activity).appUpdate(update);
            shadowOf(Looper.getMainLooper()).idle();
            click(latestDialog(), R.id.dialog_btn_right);
            // The dialog is cancelled after the second request, while the cut answer is still held
            // back.
            await(() -> requests.get() == 2);
            latestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The held answer is then released, and the sleeps plus four seconds of looper time
            // give any retry its chance; requests must stay at 2 and no install may start.
            go.countDown();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, requests.get());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            // In the second round the latch is already open, so the short answer goes out at once
            // and the download must ask for the rest; each poll advances the looper one second so
            // retry delays pass.
            cut.set(true);
            bridge(activity).appUpdate(update);
            shadowOf(Looper.getMainLooper()).idle();
            click(latestDialog(), R.id.dialog_btn_right);
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            });
            assertArrayEquals(apk, Files.readAllBytes(Paths.get(FileUtil.getDownloadDir(), "xyou_client_android_9.9.apk")));
        } finally {
            apks.stop(0);
        }
    }

    @Test
    public void failedDownloadRetriesThenOffersManualDownload() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Empty bytes and an open latch mean this server never blocks, and missing.apk always gets
        // a 404.
        HttpServer apks = apkServer(new byte[0], requests, new AtomicBoolean(), new CountDownLatch(0));
        MainActivity activity = startApp();
        String url = "http://localhost:" + apks.getAddress().getPort() + "/missing.apk";
        bridge(activity).appUpdate("{\"versionName\":\"9.9\",\"updateType\":0,\"apkUrl\":\"" + url + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        click(latestDialog(), R.id.dialog_btn);
        // Each poll advances the looper one second so the waits between attempts pass, until the
        // failure title shows.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "升级失败".equals(text(latestDialog(), R.id.dialog_title));
        });
        // The failure dialog's button hands the URL to ACTION_VIEW for a manual download.
        click(latestDialog(), R.id.dialog_btn);
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(url, manual.getDataString());
        // All four requests are 404 answers to the one download, counting its attempts before it
        // gives up.
        assertEquals(4, requests.get());
        apks.stop(0);
    }
}
