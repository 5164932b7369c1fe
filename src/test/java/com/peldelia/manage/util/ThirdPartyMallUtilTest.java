/*
 * Checks that a mall helper opens the given deep link with ACTION_VIEW only when its package is
 * installed, using the shadow package manager to install just one package. The helper for the
 * other mall must start nothing. checkPackage must answer true for the installed name, and false
 * for both an absent name and an empty string.
 */
package com.peldelia.manage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyMallUtilTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void installedMallGetsTheLinkMissingOneNothing() {
        PackageInfo jd = new PackageInfo();
        jd.packageName = "com.jingdong.app.mall";
        shadowOf(activity.getPackageManager()).installPackage(jd);

        ThirdPartyMallUtil.openJD(activity, "openapp.jdmobile://virtual?sku=100");
        // getNextStartedActivity consumes the recorded intent, so the null that follows shows the
        // second helper started nothing new.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("openapp.jdmobile://virtual?sku=100", view.getDataString());

        ThirdPartyMallUtil.openDangdang(activity, "dangdang://product?id=1");
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(ThirdPartyMallUtil.checkPackage(activity, "com.jingdong.app.mall"));
        assertFalse(ThirdPartyMallUtil.checkPackage(activity, "com.dangdang.buy2"));
        assertFalse(ThirdPartyMallUtil.checkPackage(activity, ""));
    }
}
