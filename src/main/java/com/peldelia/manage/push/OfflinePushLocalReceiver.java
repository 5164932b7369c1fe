/*
 * Broadcast receiver that reads the "ext" string extra from each received intent and hands it to
 * TUIUtils.handleOfflinePush with a null callback. A null intent is only logged as an error.
 */
package com.peldelia.manage.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldelia.manage.utils.DemoLog;
import com.peldelia.manage.utils.TUIUtils;

/**
 * 解析本地推送
 */
public class OfflinePushLocalReceiver extends BroadcastReceiver {
    public static final String TAG = OfflinePushLocalReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DemoLog.d(TAG, "BROADCAST_PUSH_RECEIVER intent = " + intent);
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and that null is passed on
            // unchanged.
            String ext = intent.getStringExtra("ext");
            TUIUtils.handleOfflinePush(ext, null);
        } else {
            DemoLog.e(TAG, "onReceive ext is null");
        }
    }
}
