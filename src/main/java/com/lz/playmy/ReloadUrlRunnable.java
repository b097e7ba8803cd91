/*
 * Reloads whatever page the shared WebView currently shows. When getUrl returns null or an empty
 * string, nothing is loaded.
 */
package com.lz.playmy;

import android.text.TextUtils;

class ReloadUrlRunnable implements Runnable {
    final RegisterH5Handler handler;

    ReloadUrlRunnable(RegisterH5Handler handler) {
        this.handler = handler;
    }

    public void run() {
        String url = RegisterH5Handler.webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            RegisterH5Handler.webView.loadUrl(url);
        }
    }
}
