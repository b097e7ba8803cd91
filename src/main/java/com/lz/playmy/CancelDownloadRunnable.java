/*
 * Tells the page a download was cancelled by calling downloadApkFileErrorListener with the task
 * tag and a fixed cancel message, so the page receives a cancel through its error listener.
 */
package com.lz.playmy;

import com.liulishuo.filedownloader.BaseDownloadTask;

class CancelDownloadRunnable implements Runnable {
    final CancelDownloadReceiver receiver;
    private final BaseDownloadTask task;

    CancelDownloadRunnable(CancelDownloadReceiver receiver, BaseDownloadTask baseDownloadTask) {
        this.receiver = receiver;
        this.task = baseDownloadTask;
    }

    public void run() {
        RegisterH5Handler.webView
                .loadUrl("javascript:downloadApkFileErrorListener(" + task.getTag() + ",'取消下载')");
    }
}
