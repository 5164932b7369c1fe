package com.peldelia.manage.net;

/**
 * The backend's answer: a code (StateCode.HTTP_REQUEST_SUCCESS on success), a message and the data.
 */
public class HttpResult<T> {
    private int code;
    private String message;
    private T data;

    /**
     * Only code decides success; check it before trusting data, which may be null.
     */
    public boolean isSucceed() {
        return code == StateCode.HTTP_REQUEST_SUCCESS;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
