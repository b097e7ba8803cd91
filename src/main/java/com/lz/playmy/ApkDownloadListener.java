/*
 * Reacts to FileDownloader callbacks for one APK download and mirrors each state to three places.
 * The page in RegisterH5Handler.webView gets posted Runnables that call its JavaScript listeners.
 * A custom RemoteViews notification uses the task's Integer tag as its id. The shared
 * handler.tasks list gains the task during progress and loses it on completion or error, which is
 * how CancelDownloadReceiver finds a running task by tag. Completion may also start installation,
 * and an error deletes the partial file.
 */
package com.lz.playmy;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.widget.RemoteViews;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.io.File;

class ApkDownloadListener extends FileDownloadListener{
    /**
     * Only the value 1 makes completed() hand the downloaded file to handler.installApk; any other
     * value just finishes without installing.
     */
    private int autoInstall;
    private boolean cancelled;
    private Notification notification;
    private BroadcastReceiver downloadReceiver;
    private int notificationId;
    final RegisterH5Handler handler;

    ApkDownloadListener(RegisterH5Handler handler, int autoInstallApk, Notification notification, int notificationId, BroadcastReceiver downloadReceiver) {
        this.handler = handler;
        autoInstall = autoInstallApk;
        this.notification = notification;
        this.notificationId = notificationId;
        cancelled = false;
        this.downloadReceiver = downloadReceiver;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // Whole-number percent, truncated after double division: 512 of 2048 bytes gives 25, and
        // 1023 of 1024 gives 99. With totalBytes 0 and nothing read, 0/0 is NaN, which the cast
        // turns into 0.
        int percent = (int) ((double) soFarBytes / totalBytes * 100);

        try {
            if (handler.tasks != null) {
                // progress fires many times for one task, so the contains check keeps the shared
                // list free of duplicates.
                if (!handler.tasks.contains(task)) {
                    handler.tasks.add(task);
                }
            }
            if (RegisterH5Handler.webView != null) {
                // post queues the JavaScript call onto the WebView's UI thread instead of calling
                // loadUrl here.
                RegisterH5Handler.webView.post(new DownloadProgressRunnable(this, task, percent));
            }
            // 修改notification
            if (notification != null) {
                RemoteViews contentView = notification.contentView;
                // The three views are looked up by resource name at run time. Re-notifying with
                // the task tag as id replaces the existing notification rather than adding
                // another.
                contentView.setTextViewText(ResourceUtil.getId(handler.activity.getApplication(), "id", "name"), "正在下载...");
                contentView.setTextViewText(ResourceUtil.getId(handler.activity.getApplication(), "id", "tv_progress"), percent + "%");
                contentView.setProgressBar(ResourceUtil.getId(handler.activity.getApplication(), "id", "progressbar"), 100, percent, false);
                handler.notificationManager.notify((Integer) task.getTag(), notification);
            }
        } catch(Exception e) {
            // Any failure here is only printed, such as a tag that is not an Integer or a null
            // contentView, and the remaining steps of this update are skipped.
            e.printStackTrace();
        }
    }

    @Override
    protected void blockComplete(BaseDownloadTask task) {

    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
        super.retry(task, ex, retryingTimes, soFarBytes);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        try {
            if (RegisterH5Handler.webView != null) {
                RegisterH5Handler.webView.post(new DownloadFinishRunnable(this, task));
            }
            if (1 == autoInstall) {
                handler.installApk(handler.activity, new File(task.getPath()));
            }
            // Cancelling by tag removes the progress notification. If installApk throws first, the
            // catch skips both this and the list removal.
            handler.notificationManager.cancel((Integer) task.getTag());
            if (handler.tasks != null) {
                if (handler.tasks.contains(task)) {
                    handler.tasks.remove(task);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        try {
            if (RegisterH5Handler.webView != null) {
                RegisterH5Handler.webView.post(new DownloadErrorRunnable(this, task, e));
            }
            // task.getPath() is where the download was being written, so the incomplete file is
            // removed from disk before the notification goes away.
            File file = new File(task.getPath());
            if (file.exists()) {
                file.delete();
            }
            handler.notificationManager.cancel((Integer) task.getTag());
            if (handler.tasks != null) {
                if (handler.tasks.contains(task)) {
                    handler.tasks.remove(task);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }
}
