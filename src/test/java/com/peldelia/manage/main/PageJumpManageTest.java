package com.peldelia.manage.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.peldelia.manage.base.H5BaseActivity;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.InterfaceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PageJumpManageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before setUp changes it, so tearDown can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // A Chinese default locale makes the rewriter use the "cn" segment, as the first test
        // expects.
        Locale.setDefault(Locale.CHINA);
        UserInfo.getInstance().setToken("T1");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * A plain Activity serves as the starting point. The method returns null when the jump starts
     * nothing.
     */
    private Intent jump(String url) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PageJumpManage.getInstance().jumpPage(activity, url);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void httpUrlOpensH5PageWithParams() {
        Intent intent = jump("https://other.example/en/page?a=1");
        assertEquals(H5BaseActivity.class.getName(), intent.getComponent().getClassName());
        // "/en/page?a=1" becomes "/cn/page?a=1" and then gets "&deviceChannel=…"; no access token
        // is added on a host other than the H5 host.
        assertEquals("https://other.example/cn/page?a=1&deviceChannel=peldelia_manage_app", intent.getStringExtra("url"));
    }

    @Test
    public void relativeUrlOnH5HostGetsTokenAndEnglishSegment() {
        Locale.setDefault(Locale.ENGLISH);
        // "cn/about" under an English locale becomes the H5 host plus "en/about", then
        // "?access_token=T1" from setUp, then the channel parameter.
        Intent intent = jump("cn/about");
        assertEquals(InterfaceConfig.getH5UrlHost() + "en/about?access_token=T1&deviceChannel=peldelia_manage_app",
                intent.getStringExtra("url"));
    }

    @Test
    public void productListOpensBookshelfTabOfMain() {
        Intent intent = jump("gclife://gotoProductList");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The getIntExtra default of 0 makes the check fail if the "tab" extra is missing.
        assertEquals(1, intent.getIntExtra("tab", 0));
        // Masking the flags checks only that SINGLE_TOP is set, whatever other flags are present.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView webView = (WebView) main.get().<com.tencent.smtt.sdk.WebView>findViewById(com.peldelia.manage.R.id.webView).getView();
        assertEquals(InterfaceConfig.getH5Url(InterfaceConfig.BOOKSHELF_URL), shadowOf(webView).getLastLoadedUrl());
        // A new intent without a "tab" extra sends the same WebView back to the home page.
        main.newIntent(new Intent(app, MainActivity.class));
        assertEquals(InterfaceConfig.getH5Url(InterfaceConfig.HOME_URL), shadowOf(webView).getLastLoadedUrl());

        // An unknown module name starts no activity.
        assertNull(jump("gclife://unknownModule"));
    }
}
