/*
 * Stand-in for the RxTool helper library (com.vondear.rxtools), which no registry serves:
 * only the members this app calls. Holds the application Context that the app hands in.
 */
package com.vondear.rxtools;

import android.content.Context;

public class RxTool {

    private static Context context;

    public static void init(Context context) {
        RxTool.context = context.getApplicationContext();
    }

    public static Context getContext() {
        if (context == null) {
            throw new NullPointerException("RxTool.init() has not been called");
        }
        return context;
    }
}
