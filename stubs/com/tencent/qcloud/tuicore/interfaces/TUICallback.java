/*
 * Stand-in for the Tencent IM (TUI) SDK's result callback.
 */
package com.tencent.qcloud.tuicore.interfaces;

public interface TUICallback {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
