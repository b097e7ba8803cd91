package com.lz.playmy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's one screen: a WebView on the H5 page, with RegisterH5Handler as its bridge "android".
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Registered before loadUrl, so the first page already finds the bridge as "android".
        webView.addJavascriptInterface(new RegisterH5Handler(this, webView), "android");
        webView.loadUrl(getString(R.string.url));
    }
}
