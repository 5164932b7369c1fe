/*
 * Callback reporting whether a tapped offline push notification was already handled.
 */
package com.peldelia.manage.push;

public interface HandleOfflinePushCallBack {
    /**
     * 回调通知被点击，是否已经被处理
     *
     * @param handle
     */
    void onHandleOfflinePush(final boolean handle);
}
