/*
 * Pushes one progress update to the page by calling downloadApkFileProcessListener with the task
 * tag and the whole-number percent from ApkDownloadListener.progress, so tag 3 at 25% gives
 * downloadApkFileProcessListener(3,25).
 */
package com.lz.playmy;

import com.liulishuo.filedownloader.BaseDownloadTask;

class DownloadProgressRunnable implements Runnable {
    final ApkDownloadListener listener;
    private final BaseDownloadTask task;
    private final int percent;

    DownloadProgressRunnable(ApkDownloadListener listener, BaseDownloadTask baseDownloadTask, int percent) {
        this.listener = listener;
        this.task = baseDownloadTask;
        this.percent = percent;
    }

    public void run() {
        RegisterH5Handler.webView
                .loadUrl("javascript:downloadApkFileProcessListener(" + task.getTag() + "," + percent + ")");
    }
}
