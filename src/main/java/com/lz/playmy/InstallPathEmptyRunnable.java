/*
 * Tells the page, through InstallApkListener with status 0, that installing the given task failed
 * because the install path was empty.
 */
package com.lz.playmy;

class InstallPathEmptyRunnable implements Runnable {
    final RegisterH5Handler handler;
    private final int taskId;

    InstallPathEmptyRunnable(RegisterH5Handler handler, int taskId) {
        this.handler = handler;
        this.taskId = taskId;
    }

    public void run() {
        RegisterH5Handler.webView.loadUrl("javascript:InstallApkListener(" + this.taskId + ",0,'安装路径为空')");
    }
}
