/*
 * Cancels a running APK download when a broadcast with RegisterH5Handler.downloadAction arrives.
 * It finds the task in the shared handler.tasks list by its Integer tag and clears it in
 * FileDownloader. It then removes the task's notification and file and tells the page through
 * CancelDownloadRunnable.
 */
package com.lz.playmy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;

class CancelDownloadReceiver extends BroadcastReceiver {
    final RegisterH5Handler handler;

    CancelDownloadReceiver(RegisterH5Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(RegisterH5Handler.downloadAction)) {
            // 取消下载
            int taskId = intent.getIntExtra("tag", 0);
            String path = intent.getStringExtra("path");
            if (handler.tasks != null) {
                for (final BaseDownloadTask task : handler.tasks) {
                    // The tag is unboxed to int for the comparison, and the break below means only
                    // the first matching task is handled.
                    if (((Integer) task.getTag()) == taskId) {
                        // A supplied path that does not resolve to the task's own target file is
                        // replaced by that target, so clearing and deletion act on the task's
                        // file. An empty path stays empty, and then no file is deleted.
                        if (!TextUtils.isEmpty(path) && !isTaskFile(task, path)) {
                            path = task.getTargetFilePath();
                        }
                        FileDownloader.getImpl().clear(task.getDownloadId(), path);
                        // 清除notification
                        if (handler.notificationManager != null) {
                            Log.e("CancelDownloadReceiver", "取消下载");
                            handler.notificationManager.cancel(taskId);
                        }
                        // 删除文件
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        if (RegisterH5Handler.webView != null) {
                            RegisterH5Handler.webView.post(new CancelDownloadRunnable(this, task));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Compares canonical forms so that, for example, /sdcard/dl/../dl/a.apk matches
     * /sdcard/dl/a.apk. An empty target or an IOException counts as no match.
     */
    private static boolean isTaskFile(BaseDownloadTask task, String path) {
        String target = task.getTargetFilePath();
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        try {
            return new File(path).getCanonicalPath().equals(new File(target).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }
}
