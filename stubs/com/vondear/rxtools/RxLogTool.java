/*
 * Stand-in for the RxTool helper library's logger (com.vondear.rxtools.RxLogTool): the calls
 * this app makes, written to android.util.Log.
 */
package com.vondear.rxtools;

import android.util.Log;

public class RxLogTool {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr.getMessage()), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
