package com.ralnobex.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the loading layout visible while a page loads and hides it once the page has finished.
 */
public class LoadingWebViewClient extends WebViewClient {

    private final View loadingLayout;

    public LoadingWebViewClient(View loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        loadingLayout.setVisibility(View.GONE);
    }
}
