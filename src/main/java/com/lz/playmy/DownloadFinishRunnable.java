/*
 * Reports a finished download by calling the page's downloadApkFileFinishListener with the task
 * tag and the file path as a single-quoted string, for example
 * downloadApkFileFinishListener(3,'/sdcard/a.apk').
 */
package com.lz.playmy;

import com.liulishuo.filedownloader.BaseDownloadTask;

class DownloadFinishRunnable implements Runnable {
    final ApkDownloadListener listener;
    private final BaseDownloadTask task;

    DownloadFinishRunnable(ApkDownloadListener listener, BaseDownloadTask baseDownloadTask) {
        this.listener = listener;
        this.task = baseDownloadTask;
    }

    public void run() {
        RegisterH5Handler.webView
                .loadUrl("javascript:downloadApkFileFinishListener(" + task.getTag() + ",'" + task.getPath() + "')");
    }
}
