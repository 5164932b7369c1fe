/*
 * Helpers for IM login and tapped offline pushes. handleOfflinePush parses the push's ext JSON,
 * opens MainActivity when it carries an entity, then reports the outcome.
 */
package com.peldelia.manage.utils;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.peldelia.manage.PeldeliaApplication;
import com.peldelia.manage.main.MainActivity;
import com.peldelia.manage.push.HandleOfflinePushCallBack;
import com.peldelia.manage.push.OfflineMessageContainerBean;
import com.tencent.qcloud.tuicore.TUILoginConfig;

public class TUIUtils {
    private static final String TAG = TUIUtils.class.getSimpleName();

    public static TUILoginConfig getLoginConfig() {
        return new TUILoginConfig();
    }

    /**
     * Opens the main page for a tapped offline push whose ext carries an entity; the callback, if
     * any, is told whether the push was handled.
     */
    public static void handleOfflinePush(String ext, HandleOfflinePushCallBack callBack) {
        // Stays null when parsing fails; Gson also returns null for a null ext, so both cases end
        // as not handled.
        OfflineMessageContainerBean container = null;
        try {
            container = new Gson().fromJson(ext, OfflineMessageContainerBean.class);
        } catch (JsonParseException e) {
            DemoLog.e(TAG, "handleOfflinePush invalid ext: " + ext);
        }
        boolean handled = container != null && container.entity != null;
        if (handled) {
            Intent intent = new Intent(PeldeliaApplication.instance(), MainActivity.class);
            // Needed because the start comes from the Application context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PeldeliaApplication.instance().startActivity(intent);
        }
        // Also called with false, so callers learn when a push could not be used.
        if (callBack != null) {
            callBack.onHandleOfflinePush(handled);
        }
    }
}
