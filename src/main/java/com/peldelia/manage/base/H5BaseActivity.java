package com.peldelia.manage.base;

import android.os.Bundle;

import com.peldelia.manage.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * Shows an H5 page, the "url" extra, in the X5 WebView.
 */
public class H5BaseActivity extends BaseActivity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);
        // Must come after setContentView, which creates the TopBar this hides.
        hideTopBar();
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Pages shown here may run scripts and use local storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // getPageUrl can be overridden, as MainActivity does, to compute the page.
        webView.loadUrl(getPageUrl());
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra("url");
    }

    /**
     * The user refused a permission this page needs: the page is closed.
     */
    public void onPermissionsDeniedBack() {
        finish();
    }
}
