/*
 * Stand-in for the RxTool helper library's bar helper (com.vondear.rxtools.RxBarTool):
 * the status bar height from the framework's own dimension.
 */
package com.vondear.rxtools;

import android.content.Context;

public class RxBarTool {

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
