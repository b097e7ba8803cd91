/*
 * Serves JavaScript calls from one WebView. downloadApkFile starts a FileDownloader task tied to a
 * notification whose tap broadcasts a cancel, installApk checks a path and opens the package
 * installer, and reloadUrl reloads the page. The constructor must run first: it stores the WebView
 * in a static field, prepares FileDownloader and registers the cancel receiver. Bridge methods
 * don't call the WebView directly; they post runnables to it, so answers to the page run on its UI
 * thread instead of the bridge thread.
 */
package com.lz.playmy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RemoteViews;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bridge the H5 page calls as "android": downloads and installs APKs and reloads the page; answers
 * go back through the static webView.
 */
public class RegisterH5Handler {
    /**
     * Shared by every instance, and each constructor call replaces it, so answers go to the
     * WebView of the latest handler built.
     */
    static WebView webView;
    static String downloadAction = "com.lz.playmy.downloadAction";
    final Activity activity;
    final NotificationManager notificationManager;
    /**
     * Downloads that have reported progress, for the cancel receiver to find.
     */
    final List<BaseDownloadTask> tasks = new ArrayList<>();
    private final CancelDownloadReceiver receiver;

    RegisterH5Handler(Activity activity, WebView webView) {
        this.activity = activity;
        RegisterH5Handler.webView = webView;
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must run before any FileDownloader.getImpl() call in downloadApkFile.
        FileDownloader.setup(activity);
        receiver = new CancelDownloadReceiver(this);
        // The receiver listens only for downloadAction, the action the cancel intent below
        // carries.
        activity.registerReceiver(receiver, new IntentFilter(downloadAction));
    }

    /**
     * Downloads url to <taskId>.apk under a progress notification; tapping it cancels the download.
     */
    @JavascriptInterface
    public void downloadApkFile(String url, int taskId, int autoInstall) {
        String path = new File(activity.getExternalFilesDir(null), taskId + ".apk").getPath();
        RemoteViews contentView = new RemoteViews(activity.getPackageName(),
                ResourceUtil.getId(activity.getApplication(), "layout", "notification_download"));
        // The extras carry the task id and the file path to whoever receives the broadcast.
        Intent cancel = new Intent(downloadAction).putExtra("tag", taskId).putExtra("path", path);
        Notification notification = new Notification.Builder(activity)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContent(contentView)
                .setContentIntent(PendingIntent.getBroadcast(activity, taskId, cancel, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setTag(taskId)
                .setListener(new ApkDownloadListener(this, autoInstall, notification, taskId, receiver))
                .start();
    }

    @JavascriptInterface
    public void installApk(int taskId, String path) {
        // TextUtils.isEmpty covers both null and "", so a missing argument takes this branch
        // before any File is built.
        if (TextUtils.isEmpty(path)) {
            webView.post(new InstallPathEmptyRunnable(this, taskId));
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            webView.post(new InstallPathMissingRunnable(this, taskId));
            return;
        }
        // The success answer is posted only after startActivity returns without throwing.
        installApk(activity, file);
        webView.post(new InstallSuccessRunnable(this, taskId));
    }

    @JavascriptInterface
    public void reloadUrl() {
        webView.post(new ReloadUrlRunnable(this));
    }

    /**
     * Opens the system installer on the APK file.
     */
    void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
