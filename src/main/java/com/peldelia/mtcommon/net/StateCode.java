package com.peldelia.mtcommon.net;

//接口返回状态 code
public class StateCode {
    /**
     * Local outcomes of the request or parse step. These are separate from the server's result
     * codes below.
     */
    public final static int HTTP_REQUEST_FAIL = 1;//通信返回失败
    public final static int DECODE_DATA_SUCCESS = 2;//解析数据成功
    public final static int DECODE_DATA_FAIL = 3;//解析数据失败

    //服务器返回解析
    public final static int HTTP_REQUEST_SUCCESS = 0;//请求成功
    public final static int HTTP_ERROR = -1;//服务端错误
    public final static int HTTP_ERROR_DATA = 4;//服务器返回错误数据
    public final static int HTTP_NO_DATA = 5;//没有数据
}
