package com.zaldeto.httprequest;

/**
 * Gives the transferred and total byte counts. done is true once the whole body has been sent or
 * received.
 */
public interface ProgressListener {
    /**
     * 进度变化事件
     *
     * @param bytesCount    传输过的数据(in bytes)
     * @param contentLength 数据总长度(in bytes)
     * @param done          是否接受/发送完所有数据
     */
    public void onProgress(long bytesCount, long contentLength, boolean done);
}
