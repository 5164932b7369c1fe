/*
 * Robolectric checks of the consent screen. Its text's clickable spans must open UserWebActivity
 * with the agreement and privacy urls, and the next button must initialise the app and start the
 * H5 home page. The logo and exit buttons must behave as asserted. The field initialiser sets up a
 * fresh activity for each test, since JUnit creates a new instance for every test method.
 */
package com.peldelia.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.peldelia.manage.base.H5BaseActivity;
import com.peldelia.manage.base.UserWebActivity;
import com.peldelia.manage.config.CommonConfig;
import com.peldelia.manage.config.InterfaceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformAgreementActivityTest {

    private final PlatformAgreementActivity activity = Robolectric.setupActivity(PlatformAgreementActivity.class);

    /**
     * Finds the span covering the first character of the link text within the full consent string,
     * clicks it and returns the intent it started; exactly one span must cover that character.
     */
    private Intent clickLink(int linkText) {
        TextView content = activity.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        int start = text.toString().indexOf(activity.getString(linkText));
        ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(content);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void consentTextLinksOpenAgreementAndPrivacyPages() {
        TextView content = activity.findViewById(R.id.tv_content);
        assertEquals(activity.getString(R.string.welcome_authorize), content.getText().toString());

        Intent agreement = clickLink(R.string.platform_service);
        assertEquals(UserWebActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(InterfaceConfig.getH5Url(InterfaceConfig.USER_AGREEMENT), agreement.getStringExtra("userUrl"));

        // getNextStartedActivity consumes its queue, so this call returns only the intent that the
        // privacy click started, not the agreement one.
        Intent privacy = clickLink(R.string.privacy_statement);
        assertEquals(InterfaceConfig.getH5Url(InterfaceConfig.USER_PRIVACY), privacy.getStringExtra("userUrl"));
    }

    @Test
    public void nextInitialisesAndOpensTheHomePage() {
        activity.findViewById(R.id.bt_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // CommonConfig holding the Application shows that initData ran, since it calls
        // CommonConfig.init with the Application itself.
        assertSame(RuntimeEnvironment.getApplication(), CommonConfig.getContext());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5BaseActivity.class.getName(), home.getComponent().getClassName());
        String url = home.getStringExtra("url");
        assertTrue(url, url.startsWith(InterfaceConfig.getH5UrlHost() + "index.html"));
        assertTrue(url, url.endsWith("deviceChannel=peldelia_manage_app"));
        // The default is true, so reading false proves that the flag was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isOpenFlag", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitClosesAndLogoShowsToast() {
        activity.findViewById(R.id.iv_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已打开生产模式！", ShadowToast.getTextOfLatestToast());
        // The logo click only shows a toast and leaves the screen open, unlike exit.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.bt_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
