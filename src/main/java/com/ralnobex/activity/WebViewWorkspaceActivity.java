/*
 * Opens the web page whose URL arrives in the launching intent, and builds the toolbar's icon,
 * title, title colour and back style from other extras. When the network is unavailable it shows
 * the no-connection dialog and loads nothing. Otherwise it loads the URL in a WebView with
 * JavaScript enabled and a loading layout handed to its client.
 */
package com.ralnobex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnobex.utils.LoadingWebViewClient;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class WebViewWorkspaceActivity extends WorkspaceActivity {

    /**
     * Holds -1 until onCreate reads the title extra; any value not above zero means there is no
     * title.
     */
    private int titleResId = -1;

    @Override
    public String getFeedbackContext() {
        // Without a title resource the feedback context is null.
        return this.titleResId > 0 ? this.getString(this.titleResId) : null;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_web_view_workspace);
        Intent intent = this.getIntent();
        String url = intent.getStringExtra("com.ralnobex.EXTRA_URL");
        int iconResId = intent.getIntExtra("com.ralnobex.EXTRA_WORKSPACE_ICON", -1);
        this.titleResId = intent.getIntExtra("com.ralnobex.EXTRA_TITLE", -1);
        int titleColor = intent.getIntExtra("com.ralnobex.EXTRA_TITLE_COLOR", -1);
        // The back style defaults to true when the extra is absent.
        boolean backBlack = intent.getBooleanExtra("com.ralnobex.EXTRA_BACK_BLACK", true);
        this.setupSwipeRefresh(R.color.colorAppCityInformationTwitter, R.color.colorAppCityInformationTwitter);
        String title = this.titleResId > 0 ? this.getString(this.titleResId) : null;
        this.setupToolbar(R.drawable.ic_back_icon_black, backBlack, iconResId, title, titleColor, -1, true, -1, true, -1, true, -1, true, null);
        if (!Utils.isNetworkAvailable(this)) {
            this.showMessageDialog(this.getString(R.string.dialog_error),
                    this.getString(R.string.err_no_internet_connection),
                    89
            );
        } else {
            WebView webView = this.findViewById(R.id.webview);
            RelativeLayout loadingLayout = this.findViewById(R.id.rl_loading);
            webView.setVerticalScrollBarEnabled(false);
            // A background colour of 0 is fully transparent, so whatever lies behind the WebView
            // shows until the page paints.
            webView.setBackgroundColor(0);
            webView.setWebViewClient(new LoadingWebViewClient(loadingLayout));
            // The value 2 is View.LAYER_TYPE_HARDWARE, which renders the WebView in a hardware
            // layer.
            webView.setLayerType(2, null);

            WebSettings settingsWeb = webView.getSettings();
            settingsWeb.setLoadsImagesAutomatically(true);
            settingsWeb.setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }

    }
}
