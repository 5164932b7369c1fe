package com.zaldeto.httprequest;

/**
 * 提交HTTP请求结束后的回调接口
 */
abstract public class HttpCallback<T> extends TType<T> implements ProgressListener {
    /**
     * 请求成功时执行的回调
     *
     * @param t the data returned from server.
     */
    abstract public void onSuccess(int customStatusCode, T t);

    /**
     * 请求失败时执行的回调
     *
     * @param httpStatusCode        the status code received from the server.
     * @param throwable the Throwable corresponding to the error which caused the request to fail
     */
    abstract public void onFailure(int httpStatusCode, String errMsg, Throwable throwable);

    /**
     * Progress is optional for callbacks, so by default it is ignored. Subclasses override it to
     * track transfer progress.
     */
    @Override
    public void onProgress(long bytesCount, long contentLength, boolean done) {
    }
}
