/*
 * Divides pixels by display density: 300 px at density 3.0 is 100 dp.
 */
package com.peldelia.manage.util;

import android.content.Context;

public class ScreenUtil {

    public static float px2dp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
