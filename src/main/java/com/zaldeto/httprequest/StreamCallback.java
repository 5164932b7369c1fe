package com.zaldeto.httprequest;

import java.io.InputStream;

/**
 * Stream variant of HttpCallback: on success it hands back the raw InputStream instead of a parsed
 * object.
 */
public interface StreamCallback extends ProgressListener{
    /**
     * 请求成功时执行的回调
     *
     * @param customStatusCode the status code received from the server.
     * @param inputStream        the stream returned from server.
     */
    public void onSuccess(int customStatusCode, InputStream inputStream);

    /**
     * 请求失败时执行的回调
     *  @param httpStatusCode        the status code received from the server.
     * @param error the Throwable corresponding to the error which caused the request to fail
     * @param errMsg
     */
    public void onFailure(int httpStatusCode, String errMsg, Throwable error);
}
