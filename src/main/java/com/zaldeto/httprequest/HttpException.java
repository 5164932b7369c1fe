/*
 * An unchecked exception that can carry an HTTP status code. The constructors without a code leave
 * it at -1, so getHttpStatusCode returns -1 when no status was supplied.
 */
package com.zaldeto.httprequest;

public class HttpException extends RuntimeException {

    private int mHttpStatusCode = -1;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(int httpStatusCode, String message) {
        super(message);
        mHttpStatusCode = httpStatusCode;
    }

    public HttpException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public HttpException(int httpStatusCode, String message, Throwable throwable) {
        super(message, throwable);
        mHttpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }
}
