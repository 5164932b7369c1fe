/*
 * An HttpCallback whose success and failure handlers do nothing, for calls whose result is not
 * used.
 */
package com.peldelia.manage.net;

import com.zaldeto.httprequest.HttpCallback;

public class DefaultHttpCallBack<T> extends HttpCallback<T> {


    @Override
    public void onSuccess(int statusCode, T result) {

    }

    @Override
    public void onFailure(int statusCode, String message, Throwable t) {

    }
}
