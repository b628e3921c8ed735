package com.dratazo.sdk.core.ui.activity.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.activity.BaseActivity;
import app.context.AppContext;

/**
 * Shows a URL opened from a publication in a full-screen WebView; a document (a file of the
 * publication, as a content URI) goes to the app that views its type.
 */
public class PSCWebViewActivity extends BaseActivity {
    public static final String EXTRA_URL = "psc_url";

    public WebView webView;

    public static void openUrl(String url, Boolean isDocument) {
        Context context = AppContext.getApp();
        Intent intent;
        if (Boolean.TRUE.equals(isDocument)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent = Intent.createChooser(intent, null);
        } else {
            intent = new Intent(context, PSCWebViewActivity.class);
            intent.putExtra(EXTRA_URL, url);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
