/*
 * Tells the page, through InstallApkListener with status 1, that the system installer was launched
 * for the given task.
 */
package com.lz.playmy;

class InstallSuccessRunnable implements Runnable {
    final RegisterH5Handler handler;
    private final int taskId;

    InstallSuccessRunnable(RegisterH5Handler handler, int taskId) {
        this.handler = handler;
        this.taskId = taskId;
    }

    public void run() {
        RegisterH5Handler.webView.loadUrl("javascript:InstallApkListener(" + this.taskId + ",1,'唤起安装成功')");
    }
}
