/*
 * Checks MainActivity's setup and the bridge's installApk and reloadUrl answers under Robolectric,
 * reading each answer as the WebView's last loaded URL. JUnit builds a new instance for each test,
 * so each test gets a fresh activity and handler.
 */
package com.lz.playmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * Declared after activity, so the static field already holds the WebView that setup created.
     */
    private final WebView webView = RegisterH5Handler.webView;
    private final RegisterH5Handler handler = (RegisterH5Handler) shadowOf(webView).getJavascriptInterface("android");

    private String pageGets() {
        // Runs the runnables the bridge posted to the main looper; without this the last URL would
        // still be the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        // The WebView is the first child of the content frame, which shows that setContentView
        // used it directly.
        assertEquals(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.url), pageGets());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof RegisterH5Handler);
    }

    @Test
    public void installAnswersEmptyMissingAndExistingPaths() throws Exception {
        handler.installApk(7, "");
        assertEquals("javascript:InstallApkListener(7,0,'安装路径为空')", pageGets());
        File apk = new File(activity.getExternalFilesDir(null), "7.apk");
        // 7.apk has not been created yet, so this path takes the missing-file branch.
        handler.installApk(7, apk.getPath());
        assertEquals("javascript:InstallApkListener(7,0,'安装路径不存在')", pageGets());
        // Neither rejected path starts the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(apk.createNewFile());
        handler.installApk(7, apk.getPath());
        assertEquals("javascript:InstallApkListener(7,1,'唤起安装成功')", pageGets());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void reloadLoadsTheCurrentPageAgain() {
        String page = "http://localhost:8080/list";
        // Gives the WebView a known current address for the reload to load again.
        webView.loadDataWithBaseURL(page, "<html></html>", "text/html", "utf-8", page);
        handler.reloadUrl();
        assertEquals(page, pageGets());
    }
}
