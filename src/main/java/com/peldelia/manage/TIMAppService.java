package com.peldelia.manage;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldelia.manage.push.OfflinePushLocalReceiver;
import com.tencent.qcloud.tuicore.TUILogin;

/**
 * IM service of the app: prepares the IM sign-in and the handling of tapped offline pushes.
 */
public class TIMAppService {
    /** Broadcast sent when the user taps an offline push; its "ext" extra carries the payload. */
    public static final String BROADCAST_PUSH_RECEIVER = "com.peldelia.manage.BROADCAST_PUSH_RECEIVER";

    private static TIMAppService instance;
    private OfflinePushLocalReceiver offlinePushLocalReceiver;

    /**
     * Created lazily once; synchronized so two threads cannot create separate instances.
     */
    public static synchronized TIMAppService getInstance() {
        if (instance == null) {
            instance = new TIMAppService();
        }
        return instance;
    }

    /**
     * Must run before TUILogin.login, with the SDKAppID that the login uses.
     */
    public void initBeforeLogin(int sdkAppId) {
        TUILogin.init(sdkAppId);
    }

    /**
     * Registers the receiver of tapped offline pushes, once.
     */
    public void registerPushManually() {
        // The null check keeps a second call from registering another receiver, which would handle
        // each tapped push twice.
        if (offlinePushLocalReceiver == null) {
            offlinePushLocalReceiver = new OfflinePushLocalReceiver();
            // Local broadcasts stay inside this process.
            LocalBroadcastManager.getInstance(PeldeliaApplication.instance())
                    .registerReceiver(offlinePushLocalReceiver, new IntentFilter(BROADCAST_PUSH_RECEIVER));
        }
    }
}
