/*
 * Stand-in for the RxTool helper library's toasts (com.vondear.rxtools.view.RxToast): plain
 * Android toasts on the main thread, with the Context given to RxTool.init().
 */
package com.vondear.rxtools.view;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.vondear.rxtools.RxTool;

public class RxToast {

    public static void showToast(String msg) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(RxTool.getContext(), msg, Toast.LENGTH_SHORT).show());
    }

    public static void showCustomToast(String msg) {
        showToast(msg);
    }
}
