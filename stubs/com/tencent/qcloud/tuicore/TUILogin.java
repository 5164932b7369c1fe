/*
 * Stand-in for the Tencent IM (TUI) SDK's sign-in, which no registry serves: a plain sign-in
 * written from this app's callers only. It signs in when the user id and signature are non-empty
 * and the SDKAppID is the one given to init(); otherwise onError with a code and a reason.
 * Callbacks come on the main thread.
 */
package com.tencent.qcloud.tuicore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.qcloud.tuicore.interfaces.TUICallback;

public class TUILogin {
    public static final int ERR_NOT_INITIALIZED = 6013;
    public static final int ERR_INVALID_PARAMETERS = 6017;
    public static final int ERR_SDKAPPID_MISMATCH = 6206;

    private static Integer sdkAppId;
    private static Context appContext;

    /** Gives the SDKAppID that later sign-ins must use. */
    public static void init(int sdkAppId) {
        TUILogin.sdkAppId = sdkAppId;
    }

    public static void login(Context context, int sdkAppId, String userId, String userSig,
                             TUILoginConfig config, TUICallback callback) {
        appContext = context.getApplicationContext();
        int code = 0;
        String reason = null;
        if (TUILogin.sdkAppId == null) {
            code = ERR_NOT_INITIALIZED;
            reason = "sdk not initialized";
        } else if (TUILogin.sdkAppId != sdkAppId) {
            code = ERR_SDKAPPID_MISMATCH;
            reason = "SDKAppID " + sdkAppId + " is not the initialized " + TUILogin.sdkAppId;
        } else if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            code = ERR_INVALID_PARAMETERS;
            reason = "userId or userSig is empty";
        }
        final int errCode = code;
        final String errInfo = reason;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (errCode == 0) {
                callback.onSuccess();
            } else {
                callback.onError(errCode, errInfo);
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }
}
