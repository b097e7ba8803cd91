/*
 * Reports a failed download to the page by calling downloadApkFileErrorListener with the task tag
 * and the exception text.
 */
package com.lz.playmy;

import com.liulishuo.filedownloader.BaseDownloadTask;

import org.json.JSONObject;

class DownloadErrorRunnable implements Runnable {
    final ApkDownloadListener listener;
    private final BaseDownloadTask task;
    private final Throwable e;

    DownloadErrorRunnable(ApkDownloadListener listener, BaseDownloadTask baseDownloadTask, Throwable throwable) {
        this.listener = listener;
        this.task = baseDownloadTask;
        this.e = throwable;
    }

    public void run() {
        // JSONObject.quote adds double quotes and escapes quotes and backslashes, so the message
        // stays a single JavaScript string literal.
        RegisterH5Handler.webView
                .loadUrl("javascript:downloadApkFileErrorListener(" + task.getTag() + "," + JSONObject.quote(e.toString()) + ")");
    }
}
