/*
 * No-op HttpCallback: both handlers ignore their arguments, for calls that need a callback but no
 * handling.
 */
package com.peldelia.mtcommon.net;

import com.zaldeto.httprequest.HttpCallback;

public class DefaultHttpCallBack<T> extends HttpCallback<T> {
    @Override
    public void onSuccess(int httpStatusCode, T responseObject) {

    }

    @Override
    public void onFailure(int httpStatusCode, String message, Throwable throwable) {

    }
}
