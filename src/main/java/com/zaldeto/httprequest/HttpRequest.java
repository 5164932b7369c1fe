package com.zaldeto.httprequest;

import java.io.InputStream;
import java.util.Map;

/**
 * Request API. The String, InputStream and TType methods return the result to the caller. The
 * overloads taking an HttpCallback or StreamCallback deliver the result through that callback
 * instead. A TType argument carries the target type for JSON conversion, and a String target
 * returns the raw body. A RequestParameter holds flat key/value pairs, so it must have an even
 * number of entries. The profile and profileGC flags are passed on to the implementation as given.
 * download returns the file name when it finishes. upload sends each UploadFile as a form part
 * named by its name. setSslVerification switches certificate checking for later requests.
 */
public interface HttpRequest {

    /**
     * 向服务器提交一个HTTP GET 请求
     *
     * @param url     a URL string
     * @param headers 自定义请求头
     * @return 返回服务器的原始数据
     */
    String get(String url, Map<String, String> headers);

    /**
     * 向服务器提交一个HTTP GET 请求
     *
     * @param url          a URL string
     * @param headers      自定义请求头
     * @param profile
     * @return 返回服务器的原始数据
     */
    String get(String url, Map<String, String> headers, boolean profile);


    /**
     * 向服务器提交一个HTTP GET 请求
     *
     * @param url     a URL string
     * @param headers 自定义请求头
     * @return 服务器返回的数据
     */
    InputStream getStream(String url, Map<String, String> headers);

    /**
     * 向服务器提交一个HTTP GET 请求
     *
     * @param url     a URL string
     * @param headers 自定义请求头
     * @return 返回Json格式的对象
     */
    <T> T get(TType<T> type, String url, Map<String, String> headers);

    /**
     * 向服务器提交一个HTTP GET 请求
     *
     * @param url        a URL string
     * @param parameters 请求参数，参数必须为偶数对项，如 ( key1, value1, key2, value2).
     * @return 返回Json格式的对象
     */
    <T> T get(TType<T> type, String url, RequestParameter parameters);

    /**
     * 向服务器提交一个HTTP GET 请求，通过回调异步返回服务器的数据
     *
     * @param url      a URL string
     * @param headers  自定义请求头
     * @param callback 请求回调
     */
    <T> void get(String url, final Map<String, String> headers, final HttpCallback<T> callback);

    /**
     * 向服务器提交一个HTTP GET 请求，通过回调异步返回服务器的流数据
     *
     * @param url      a URL string
     * @param headers  自定义请求头
     * @param callback 请求回调
     */
    void getStream(String url, final Map<String, String> headers, final StreamCallback callback);

    /**
     * 向服务器提交一个HTTP GET 请求，通过回调异步返回服务器的数据
     *
     * @param url        a URL string
     * @param parameters 请求参数，参数必须为偶数对项，如 ( key1, value1, key2, value2).
     * @param callback   请求回调
     */
    <T> void get(String url, RequestParameter parameters, final HttpCallback<T> callback);

    /**
     * 向服务器提交一个HTTP POST 请求
     *
     * @param url     a URL string
     * @param headers 自定义请求头
     * @return 返回服务器的原始数据
     */
    String post(String url, Map<String, String> headers);

    /**
     * 向服务器提交一个HTTP POST 请求
     *
     * @param url     a URL string
     * @param headers 自定义请求头
     * @return 返回Json格式的对象
     */
    <T> T post(TType<T> type, String url, Map<String, String> headers);

    /**
     * 向服务器提交一个HTTP POST 请求
     *
     * @param url        a URL string
     * @param parameters 请求参数，参数必须为偶数对项，如 ( key1, value1, key2, value2).
     * @return 返回Json格式的对象
     */
    <T> T post(TType<T> type, String url, RequestParameter parameters);

    /**
     * 向服务器提交一个HTTP POST 请求
     *
     * @param url  a URL string
     * @param body 请求正文
     * @return 返回Json格式的对象
     */
    <T> T post(TType<T> type, String url, byte[] body);

    /**
     * 向服务器提交一个HTTP POST 请求
     *
     * @param url        a URL string
     * @param parameters 请求参数，参数必须为偶数对项，如 ( key1, value1, key2, value2).
     * @param callback   请求回调
     */
    <T> void post(String url, final RequestParameter parameters, final HttpCallback<T> callback);


    <T> void post(String url, final Map<String, String> headers, final HttpCallback<T> callback);

    /**
     * 运行一个HTTP Post请求请求
     *
     * @param url      Web地址
     * @param body     请求正文
     * @param callback 请求回调
     */
    <T> void post(String url, byte[] body, final HttpCallback<T> callback);
    /**
     * 向服务器提交一个HTTP PUT 请求
     *
     * @param url        a URL string
     * @param parameters 请求参数，参数必须为偶数对项，如 ( key1, value1, key2, value2).
     * @return 返回Json格式的对象
     */
    <T> T put(TType<T> type, String url, RequestParameter parameters);

    /**
     * 向服务器提交一个HTTP DELETE 请求
     *
     * @param url     a URL string
     * @param headers 自定义请求头
     * @return 返回服务器的原始数据
     */
    String delete(String url, Map<String, String> headers);

    /**
     * 文件下载
     *
     * @param httpUrl      下载地址
     * @param fullFilePath 文件路径
     * @param profileGC
     * @return 下载文件名
     */
    String download(String httpUrl, String fullFilePath, boolean profileGC);

    /**
     * 文件异步下载
     *
     * @param url          下载地址
     * @param fullFilePath 文件路径
     * @param profileGC
     * @param callback     请求回调
     */
    void download(String url, String fullFilePath, boolean profileGC, HttpCallback<String> callback);

    /**
     * 文件上传
     *
     * @param url     上传链接
     * @param headers 自定义请求头
     * @param parts   上传文件
     * @return 服务器返回的数据
     */
    String upload(String url, Map<String, String> headers, UploadFile[] parts);

    /**
     * 文件上传
     *
     * @param url     上传链接
     * @param headers 自定义请求头
     * @param parts   上传文件
     * @return 返回Json格式的对象
     */
    <T> T upload(TType<T> type, String url, Map<String, String> headers, UploadFile[] parts);

    /**
     * 上传文件
     *
     * @param url      上传链接
     * @param headers  自定义请求头
     * @param parts    上传文件
     * @param callback 请求回调
     */
    <T> void upload(String url, Map<String, String> headers, UploadFile[] parts, HttpCallback<T> callback);

    /**
     * 设置是否证书检查
     *
     * @param check 真-检查证书。否则不检查。
     */
    void setSslVerification(boolean check);
}
