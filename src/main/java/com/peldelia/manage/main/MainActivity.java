package com.peldelia.manage.main;

import android.content.Intent;

import com.peldelia.manage.base.H5BaseActivity;
import com.peldelia.manage.config.InterfaceConfig;

/**
 * Home screen: the H5 tab given by the "tab" extra, 0 home (default), 1 bookshelf.
 */
public class MainActivity extends H5BaseActivity {

    @Override
    protected String getPageUrl() {
        // Any tab other than 1 opens home.
        int tab = getIntent().getIntExtra("tab", 0);
        return InterfaceConfig.getH5Url(tab == 1 ? InterfaceConfig.BOOKSHELF_URL : InterfaceConfig.HOME_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getPageUrl would still read the old intent's tab.
        setIntent(intent);
        webView.loadUrl(getPageUrl());
    }
}
