/*
 * Runs real downloads end to end under Robolectric. A local HttpServer serves a seeded 64 KiB
 * body, and the test calls the handler MainActivity registered, then polls the page's last loaded
 * URL for the bridge's JavaScript callbacks. Setup starts the server before the activity and binds
 * FileDownloader's service by hand. The held latch lets a test pause the body mid-transfer, and
 * tearDown releases it so no server thread stays blocked. Each test uses its own task id, and so
 * its own target file.
 */
package com.lz.playmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads through MainActivity's own bridge, from a server on 127.0.0.1; /held.apk sends its first kilobyte,
 * less than two progress steps, and then waits for the test before sending the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled from Random(1), so every run serves the same bytes and the saved file can be compared
     * byte for byte.
     */
    private final byte[] apk = new byte[64 * 1024];
    private final CountDownLatch held = new CountDownLatch(1);
    private HttpServer server;
    private MainActivity activity;
    private RegisterH5Handler handler;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/held.apk", exchange -> {
            if ("bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                // FileDownloader's trial connection, answered as a server that serves ranges does.
                exchange.getResponseHeaders().add("Content-Range", "bytes 0-0/" + apk.length);
                // The 206 status with Content-Range gives the total length, 65536, in a one-byte
                // reply.
                exchange.sendResponseHeaders(206, 1);
                exchange.getResponseBody().write(apk, 0, 1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream body = exchange.getResponseBody();
            // Only 1024 of the 65536 bytes go out, and the flush pushes them to the client, so a
            // progress callback can fire while the rest waits on the latch.
            body.write(apk, 0, 1024);
            body.flush();
            try {
                // The wait is capped at 20 seconds; any exception, such as an interrupted wait or
                // a write to a closed connection, is swallowed so the exchange still closes.
                held.await(20, TimeUnit.SECONDS);
                body.write(apk, 1024, apk.length - 1024);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        // A cached pool lets a held exchange block its own thread while other requests, such as
        // the trial range request, are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Taken from the WebView's registered interface, so the test drives the handler the
        // activity built and not a second one that would replace the static webView.
        handler = (RegisterH5Handler) shadowOf(RegisterH5Handler.webView).getJavascriptInterface("android");
        notifications = shadowOf(handler.notificationManager);
        // The device's part: room on its storage for the downloads.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100, 100, 100);
        if (!FileDownloader.getImpl().isServiceConnected()) {
            // The host's part: Android would start FileDownloader's service in this process.
            FileDownloader.getImpl().bindService();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric records the bind's start request instead of running it, so the service
            // is built from that intent and given one start command with flags 0 and start id 1.
            Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
        }
    }

    @After
    public void tearDown() {
        held.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private File target(int taskId) {
        return new File(activity.getExternalFilesDir(null), taskId + ".apk");
    }

    private String pageGets() {
        return shadowOf(RegisterH5Handler.webView).getLastLoadedUrl();
    }

    /**
     * Polls up to 500 times. Each pass advances the main looper by 20 ms so posted bridge answers
     * run, then sleeps 10 ms of real time for the download threads. The last URL becomes the
     * failure message.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(pageGets(), condition.getAsBoolean());
    }

    @Test
    public void downloadReportsProgressThenFinishesAndInstalls() throws Exception {
        handler.downloadApkFile(url("held.apk"), 1, 1);
        // 1 KiB of 64 is served so far.
        await(() -> pageGets().equals("javascript:downloadApkFileProcessListener(1,1)"));
        assertNotNull(notifications.getNotification(1));
        // Releasing the latch lets the server send the remaining 64512 bytes.
        held.countDown();

        String path = target(1).getPath();
        await(() -> pageGets().equals("javascript:downloadApkFileFinishListener(1,'" + path + "')"));
        assertArrayEquals(apk, Files.readAllBytes(target(1).toPath()));
        assertNull(notifications.getNotification(1));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(target(1)), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void downloadWithoutAutoInstallStartsNoInstaller() throws Exception {
        // Released before the download starts, so the whole body goes out without a pause.
        held.countDown();
        handler.downloadApkFile(url("held.apk"), 2, 0);
        await(() -> pageGets().startsWith("javascript:downloadApkFileFinishListener(2,"));
        assertTrue(target(2).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadTellsThePageAndLeavesNoFile() throws Exception {
        // The server has no context for missing.apk, so HttpServer answers 404.
        handler.downloadApkFile(url("missing.apk"), 3, 1);
        String call = "javascript:downloadApkFileErrorListener(3,";
        await(() -> pageGets().startsWith(call));
        // The error's text, with its line breaks, reaches the page as one string literal.
        String literal = pageGets().substring(call.length(), pageGets().length() - 1);
        assertFalse(literal, literal.contains("\n"));
        // Parsing it as a JSON array element checks that it is one well-formed quoted literal, and
        // yields its text.
        assertTrue(literal, new JSONArray("[" + literal + "]").getString(0).contains("response code error: 404"));
        assertFalse(target(3).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingTheNotificationCancelsTheDownload() throws Exception {
        handler.downloadApkFile(url("held.apk"), 4, 1);
        await(() -> pageGets().startsWith("javascript:downloadApkFileProcessListener(4,"));
        Notification notification = notifications.getNotification(4);
        // Sends the broadcast built in downloadApkFile, carrying task id 4 and its target path.
        notification.contentIntent.send();
        await(() -> pageGets().equals("javascript:downloadApkFileErrorListener(4,'取消下载')"));
        assertNull(notifications.getNotification(4));
        assertFalse(target(4).exists());
        assertFalse(new File(target(4).getPath() + ".temp").exists());
    }
}
