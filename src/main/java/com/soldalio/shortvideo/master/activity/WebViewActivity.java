/*
 * Shows the page from the url extra in a WebView with JavaScript enabled and titles the banner
 * with the title extra. Back steps through the page history before it leaves the screen.
 */
package com.soldalio.shortvideo.master.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.utils.BannerUtils;

/**
 * 网页：extras "url" 和 "title"
 */
public class WebViewActivity extends BaseFragmentActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        BannerUtils.setTitle(mActivity, getIntent().getStringExtra("title"), true);
    }

    @Override
    public void initViewAndEvent() {
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this page instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history, and the activity closes only when no earlier
        // page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
