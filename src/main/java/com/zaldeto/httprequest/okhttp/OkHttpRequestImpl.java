/*
 * Implements the HttpRequest interface on top of OkHttp. A single static OkHttpClient is built
 * lazily from the first Config; it holds a cookie jar bridged to java.net.CookieHandler, a DNS
 * resolver that logs slow lookups, an optional disk cache, optional body logging and optional
 * disabled TLS checks. Each instance copies that client into its own builder. Every public call
 * stamps timeouts from the Config onto that builder and builds a client from it. It then sends a
 * Request from one of the createRequest variants, either blocking, with the body parsed to JSON or
 * read as text, or queued, with the result delivered to a callback.
 */
package com.zaldeto.httprequest.okhttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vondear.rxtools.RxLogTool;
import com.vondear.rxtools.RxTool;
import com.zaldeto.httprequest.Config;
import com.zaldeto.httprequest.HttpCallback;
import com.zaldeto.httprequest.HttpException;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.HttpRequest;
import com.zaldeto.httprequest.HttpRequestFactory;
import com.zaldeto.httprequest.ProgressListener;
import com.zaldeto.httprequest.RequestParameter;
import com.zaldeto.httprequest.StreamCallback;
import com.zaldeto.httprequest.TType;
import com.zaldeto.httprequest.UploadFile;
import com.zaldeto.httprequest.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class OkHttpRequestImpl implements HttpRequest {
    private static final String TAG = "OkHttpRequestImpl";

    /**
     * Shared by every instance. It stays null until the first constructor runs
     * initHttpClientSingleton or until setHttpClientSingleton assigns it. Instances read it only
     * once, when they copy it into their own builder.
     */
    private static OkHttpClient sHttpClientSingleton = null;

    /**
     * Both check methods return without throwing, so any client or server certificate chain is
     * accepted. This manager is installed only through setSslVerification(builder, false).
     */
    private static final TrustManager sTrustAnythingManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };

    /**
     * Returns true for any hostname, so the name in the certificate is never compared with the
     * host being contacted.
     */
    private static final HostnameVerifier sHostnameNotVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Belongs to this instance and is changed in place by every request, which sets its three
     * timeouts, and by setSslVerification. Each request calls build() to take a client from its
     * state at that moment.
     */
    private final OkHttpClient.Builder mHttpClientBuilder;
    private final Config mConfig;

    /**
     * Only the first Config to reach initHttpClientSingleton shapes the shared client. A later
     * instance made with a different Config still gets the first one's cookie jar, cache, logging
     * and TLS setting, but it applies its own timeouts and headers per request.
     */
    public OkHttpRequestImpl(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }

        // This check runs without a lock. initHttpClientSingleton is synchronized and checks
        // again, so two threads racing here still build the client only once.
        if (sHttpClientSingleton == null) {
            initHttpClientSingleton(config);
        }

        // newBuilder copies the shared client's settings. Clients built from it share the
        // singleton's connection pool and dispatcher.
        mHttpClientBuilder = sHttpClientSingleton.newBuilder();
        mConfig = config;
    }

    /**
     * Changes this instance's builder, so the setting lasts for every later request from this
     * instance. Passing true does nothing to a builder that was already switched off.
     */
    @Override
    public void setSslVerification(boolean enabled) {
        setSslVerification(mHttpClientBuilder, enabled);
    }

    @Override
    public <T> void get(String url, RequestParameter parameters, final HttpCallback<T> httpCallback) {
        // When the global permission flag holds the string "false", the method returns at once. No
        // request is sent and no callback is ever invoked. The synchronous variants return null in
        // that case.
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        Request request = createRequest(HttpMethod.GET, url, parameters);

        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        // The array is read by index: [0] is the connect timeout, [1] the read timeout and [2] the
        // write timeout, all in milliseconds. For example, {10000, 30000, 30000} gives a 10 s
        // connect and 30 s read and write limits. The values stay on mHttpClientBuilder after this
        // call.
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // Wraps the built client so response download progress reaches httpCallback.onProgress.
        // The parsed body or the failure then arrives on OkHttp's background thread.
        callAsynchronousWithResponseProgress(httpClientBuilder.build(), request, httpCallback);
    }

    @Override
    public <T> void post(String url, RequestParameter parameters, final HttpCallback<T> httpCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        Request request = createRequest(HttpMethod.POST, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(httpClientBuilder.build(), request, httpCallback);
    }

    /**
     * Serializes an arbitrary object to a JSON body with Gson through createPostRequest, instead
     * of the map or list helpers. The call blocks, and a non-2xx status surfaces as an
     * HttpException thrown from callSynchronize.
     */
    public <T> T post(final TType<T> ttype, String url, Object parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        Request request = createPostRequest(HttpMethod.POST, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 处理并且获得返回结果
        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T post(final TType<T> ttype, String url, RequestParameter parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        // Any URL containing the substring, including one in its query, sets a boolean in the
        // "permission" preferences file. The write happens before the request is sent, so it is
        // kept even if the request then fails.
        if (url.contains("v1/media")) {
            SharedPreferences sharedPref = RxTool.getContext().getSharedPreferences("permission", Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean("img_permission", true).apply();
        }

        // 根据参数创建请求
        Request request = createRequest(HttpMethod.POST, url, parameters);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 处理并且获得返回结果
        Response response = callSynchronize(httpClientBuilder.build(), request);

        return responseToJson(response, ttype);
    }

    @Override
    public <T> T get(final TType<T> ttype, String url, RequestParameter parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        // The request builder is picked by the static type of RequestParameter. For GET, the
        // parameters become query strings, not a body.
        Request request = createRequest(HttpMethod.GET, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToJson(response, ttype);
    }

    /**
     * Sends the bytes unchanged as an application/octet-stream body. The byte[] createRequest
     * overload accepts only POST.
     */
    @Override
    public <T> T post(final TType<T> tType, String url, byte[] data) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        Request request = createRequest(HttpMethod.POST, url, data);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToJson(response, tType);
    }

    @Override
    public <T> void post(String url, byte[] data, final HttpCallback<T> httpCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        Request request = createRequest(HttpMethod.POST, url, data);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(httpClientBuilder.build(), request, httpCallback);
    }

    @Override
    public <T> T get(final TType<T> ttype,
                     String url,
                     Map<String, String> parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        Request request = createRequest(HttpMethod.GET, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToJson(response, ttype);
    }

    @Override
    public String get(String url, Map<String, String> parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        Request request = createRequest(HttpMethod.GET, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // callSynchronize returns only 2xx responses, so responseToString reads a successful body.
        // It throws HttpException if reading fails.
        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToString(response);
    }

    @Override
    public String delete(String url, Map<String, String> parameters) {
        return null;
    }

    @Override
    public String get(String url, Map<String, String> parameters, boolean retryOnConnectionFailure) {
        Request request = createRequest(HttpMethod.GET, url, parameters);
        // Builds a client and takes a fresh builder from it, so the retry flag and these timeouts
        // apply to this call only and never land on mHttpClientBuilder. No permission-flag check
        // is made here.
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder.build().newBuilder();
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);
        httpClientBuilder.retryOnConnectionFailure(retryOnConnectionFailure);

        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToString(response);
    }

    @Override
    public <T> T post(TType<T> ttype, String url, Map<String, String> parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        Request request = createRequest(HttpMethod.POST, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(httpClientBuilder.build(), request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T put(final TType<T> tType, String url, RequestParameter parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        // For PUT, createRequest sends the parameters as a JSON body, the same way it does for
        // POST.
        Request request = createRequest(HttpMethod.PUT, url, parameters);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 处理并且获得返回结果
        Response response = callSynchronize(httpClientBuilder.build(), request);

        return responseToJson(response, tType);
    }

    @Override
    public String post(String url, Map<String, String> parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        // 根据参数创建请求
        Request request = createRequest(HttpMethod.POST, url, parameters);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 处理并且获得返回结果
        Response response = callSynchronize(httpClientBuilder.build(), request);

        return responseToString(response);
    }

    @Override
    public <T> void get(String url, Map<String, String> parameters, final HttpCallback<T> httpCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        // 根据参数创建请求
        Request request = createRequest(HttpMethod.GET, url, parameters);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(httpClientBuilder.build(), request, httpCallback);
    }

    @Override
    public <T> void post(String url, Map<String, String> parameters, final HttpCallback<T> httpCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        // 根据参数创建请求
        Request request = createRequest(HttpMethod.POST, url, parameters);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(httpClientBuilder.build(), request, httpCallback);
    }

    /**
     * Uses the upload timeouts and a multipart body with no progress listener. The call blocks
     * until the server replies and then parses the reply as JSON into the TType.
     */
    @Override
    public <T> T upload(final TType<T> ttype,
                        String url,
                        Map<String, String> parameters,
                        UploadFile[] files) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        // 根据参数创建请求
        Request request = createRequest(url, parameters, files);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.uploadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 处理并且获得返回结果
        Response response = callSynchronize(httpClientBuilder.build(), request);

        return responseToJson(response, ttype);
    }

    @Override
    public String upload(String url,
                         Map<String, String> parameters,
                         UploadFile[] files) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        // 根据参数创建请求
        Request request = createRequest(url, parameters, files);

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.uploadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 处理并且获得返回结果
        Response response = callSynchronize(httpClientBuilder.build(), request);

        return responseToString(response);
    }

    @Override
    public <T> void upload(String url,
                           Map<String, String> parameters,
                           UploadFile[] files,
                           final HttpCallback<T> httpCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        // The listener forwards request-body progress to the callback, so onProgress reports bytes
        // sent during the upload.
        final Request request = createRequestWithProgressListener(url, parameters, files,
                new ProgressListener() {
                    @Override
                    public void onProgress(long bytesCount, long contentLength, boolean done) {
                        httpCallback.onProgress(bytesCount, contentLength, done);
                    }
                });

        // 获得http客户端构造器
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.uploadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // 异步处理并获得返回结果
        callAsynchronous(httpClientBuilder.build(), request, httpCallback);
    }

    /**
     * Returns null without a request when the file already exists and overwrite is false. On
     * success it returns the file's absolute path.
     */
    @Override
    public String download(String downloadUrl, final String fileAbsolutePath, boolean overwrite) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        File file = new File(fileAbsolutePath);

        if (file.exists() && !overwrite) {
            return null;
        }

        // The cast picks the List overload, since a bare null would fit several overloads. A null
        // list leaves the URL unchanged for GET.
        Request request = createRequest(HttpMethod.GET, downloadUrl, (List<String>) null);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.downloadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(httpClientBuilder.build(), request);

        InputStream inputStream = null;
        try { // 写入本地
            // callSynchronize has already rejected non-2xx responses. Any failure while reading
            // the body or writing the file is logged with the status code and turns into a null
            // return, not an exception.
            inputStream = response.body().byteStream();
            copy(inputStream, fileAbsolutePath, overwrite);
        } catch (Exception e) {
            RxLogTool.e(TAG, response.code() + "http response failed: " + response, e);
            return null;
        } finally {
            // Closing the body stream releases the response, whether the copy finished or failed.
            Utils.CloseQuietly(inputStream);
        }

        return file.getAbsolutePath();

    }

    @Override
    public void download(String downloadUrl,
                         final String fileAbsolutePath,
                         final boolean overwrite,
                         final HttpCallback<String> httpCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        final File file = new File(fileAbsolutePath);

        // Reports failure with code -1 synchronously on the caller's thread, before any network
        // work is queued.
        if (file.exists() && !overwrite) {
            httpCallback.onFailure(-1, "file alreay exists", null);
            return;
        }

        Request request = createRequest(HttpMethod.GET, downloadUrl, (List<String>) null);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.downloadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // Wraps the built client so download progress reaches httpCallback.onProgress while copy
        // streams the body to disk.
        final OkHttpClient client = ProgressHelper.addProgressResponseListener(httpClientBuilder.build(), new ProgressListener() {
            @Override
            public void onProgress(long bytesCount, long contentLength, boolean done) {
                httpCallback.onProgress(bytesCount, contentLength, done);
            }
        });

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                httpCallback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful is false for codes outside 200–299. The body is closed first, and
                // the status code is still available for the failure message.
                if (!response.isSuccessful()) {
                    response.close();
                    httpCallback.onFailure(response.code(), "http response failed: " + response, null);
                } else {
                    InputStream inputStream = null;
                    try { // 写入本地
                        inputStream = response.body().byteStream();
                        copy(inputStream, fileAbsolutePath, overwrite);
                    } catch (Exception e) {
                        httpCallback.onFailure(response.code(), "http response failed: " + response, null);
                        // onFailure has already been called, so the callback learns of the error.
                        // The rethrow then leaves onResponse before onSuccess.
                        throw new IOException(response.code() + "http response failed: " + response, e);
                    } finally {
                        Utils.CloseQuietly(inputStream);
                    }

                    // Runs only after copy returned without an exception, so the file has been
                    // written.
                    httpCallback.onSuccess(response.code(), file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Uses the download timeouts. The returned stream is the live response body, so the caller
     * owns it and must close it to release the connection.
     */
    @Override
    public InputStream getStream(String url, Map<String, String> parameters) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return null;}

        Request request = createRequest(HttpMethod.GET, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.downloadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(httpClientBuilder.build(), request);
        try {
            return response.body().byteStream();
        } catch (Exception e) {
            // Wraps a failure to open the body with the status code, which is already known to be
            // 2xx here.
            throw new HttpException(response.code(), "http response failed: " + response, e);
        }
    }

    @Override
    public void getStream(String url,
                          Map<String, String> parameters,
                          final StreamCallback streamCallback) {
        if ("false".equals(HttpRequestFactory.sPermission)) {return;}

        Request request = createRequest(HttpMethod.GET, url, parameters);
        final OkHttpClient.Builder httpClientBuilder = mHttpClientBuilder;
        int[] timeoutArray = mConfig.downloadTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // Response progress comes from the wrapped client while the callback reads the stream.
        final OkHttpClient client = ProgressHelper.addProgressResponseListener(httpClientBuilder.build(), new ProgressListener() {
            @Override
            public void onProgress(long bytesCount, long contentLength, boolean done) {
                streamCallback.onProgress(bytesCount, contentLength, done);
            }
        });

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                streamCallback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    streamCallback.onFailure(response.code(), "http response failed: " + response, null);
                } else {
                    // The body stream is handed over without being read or closed here, so
                    // streamCallback becomes responsible for consuming and closing it.
                    streamCallback.onSuccess(response.code(), response.body().byteStream());
                }
            }
        });
    }

    /**
     * Synchronized and re-checking the field, so concurrent first constructors build exactly one
     * client. The timeouts set here are only the defaults, since each request overrides them on
     * its own builder.
     */
    private static synchronized void initHttpClientSingleton(Config config) {
        if (sHttpClientSingleton != null) {
            return;
        }

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // cookie
        CookieJar cookieJar =  new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Each cookie is turned back into its Set-Cookie text and handed to the handler
                // under the "Set-Cookie" header name, in the shape CookieHandler.put expects. An
                // IOException from the handler is dropped, so the response still reaches the
                // caller.
                Map<String, List<String>> map = new HashMap<>();
                if (cookies == null) {
                    return;
                }
                List<String> cs = new ArrayList<>();
                for (Cookie cookie : cookies) {
                    cs.add(cookie.toString());
                }
                map.put("Set-Cookie", cs);
                try {
                    CookieHandler.getDefault().put(url.uri(), map);
                } catch (IOException ignored) {
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> result = new ArrayList<>();
                try {
                    // The handler is given an empty request-header map and answers with the
                    // headers to add. Only the "Cookie" entry is read from what it returns.
                    Map<String, List<String>> map = CookieHandler.getDefault().get(url.uri(), new HashMap<String, List<String>>());
                    if (map != null) {
                        if (map.size() <= 0) {
                            return result;
                        }
                        List<String> cookieList = map.get("Cookie");
                        if (cookieList != null) {
                            for (String cookiesString : cookieList) {
                                if (cookiesString == null) {
                                    continue;
                                }
                                // A Cookie header value can hold several cookies joined by ';'.
                                // Each piece is parsed against the request URL, and pieces that
                                // Cookie.parse rejects are skipped. For example, "a=1;b=2" yields
                                // cookies a and b.
                                for (String cookieString : cookiesString.split(";")) {
                                    Cookie cookie = Cookie.parse(url, cookieString);
                                    if (cookie != null) {
                                        result.add(cookie);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
                return result;
            }
        };

        httpClientBuilder.cookieJar(cookieJar);
        // These are only defaults for the shared client. Every public method overwrites them per
        // request from the matching timeout array.
        int[] timeoutArray = config.normalTimeoutMs();
        httpClientBuilder.connectTimeout(timeoutArray[0], TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeoutArray[1], TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeoutArray[2], TimeUnit.MILLISECONDS);

        // When the Config turns verification off, the shared client itself trusts any certificate
        // and hostname, so every instance derived from it inherits that.
        if (!config.enableSSLVerification()) {
            setSslVerification(httpClientBuilder, false);
        }
        // In debug mode, BODY level logs the headers and full bodies of requests and responses. It
        // is added as an application interceptor.
        if (config.isDebug()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClientBuilder.interceptors().add(loggingInterceptor);
        }

        // Resolves names with the system resolver and returns every address found. It only
        // measures the lookup: one that takes over 3000 ms is logged as an error but still
        // returned.
        Dns dns = new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                if (hostname == null) {
                    throw new UnknownHostException("hostname == null");
                }
                long start_ns = System.nanoTime();
                List<InetAddress> addressList = Arrays.asList(InetAddress.getAllByName(hostname));
                long diff_ns = System.nanoTime() - start_ns;
                long time_used = TimeUnit.NANOSECONDS.toMillis(diff_ns);
                if (time_used > 3000) {
                    RxLogTool.e(TAG, "Dns too long! Hostname:" + hostname + ", used time : " + time_used + "ms");
                }
                return addressList;
            }
        };
        httpClientBuilder.dns(dns);

        File cacheDir = config.cacheDir();
        // The disk cache needs both the flag and a non-null directory. If either is missing, the
        // client runs without an HTTP cache.
        if (config.enableCache() && cacheDir != null) {
            Cache cache = new Cache(cacheDir, config.cacheMaxSize());
            httpClientBuilder.cache(cache);
        }

        // Assigned last, so the unsynchronized null check in the constructor only sees the field
        // set once the client is fully built.
        sHttpClientSingleton = httpClientBuilder.build();
    }

    /**
     * Acts only when enabled is false. It then installs a TLS socket factory backed by the
     * trust-anything manager and the always-true hostname verifier. Passing true leaves the
     * builder unchanged.
     */
    private static void setSslVerification(OkHttpClient.Builder httpClientBuilder, boolean enabled) {
        if (!enabled) { // disable ssl verification
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                TrustManager[] tm = new TrustManager[]{sTrustAnythingManager};
                // No key managers or SecureRandom are supplied, so the provider defaults apply to
                // those. Only trust checking is replaced.
                ctx.init(null, tm, null);
                SSLSocketFactory sf = ctx.getSocketFactory();
                httpClientBuilder.sslSocketFactory(sf);
                httpClientBuilder.hostnameVerifier(sHostnameNotVerifier);
            } catch (Exception e) {
                // Any failure to get or initialise the TLS context is rethrown as an unchecked
                // HttpException with code -1.
                throw new HttpException(-1, "disable ssl verification failed", e);
            }
        }
    }

    /**
     * Returns false without touching the file when it exists and overwrite is false. Otherwise the
     * file is opened with append false, so any old content is truncated. Only the output stream is
     * closed here; the caller closes the input.
     */
    private boolean copy(InputStream is, String fileAbsolutePath, boolean overwrite)
            throws FileNotFoundException, IOException {
        File file = new File(fileAbsolutePath);

        if (file.exists() && !overwrite) {
            return false;
        }

        FileOutputStream fos = new FileOutputStream(
                fileAbsolutePath, false);

        try {
            int n = 0;
            // Copies at most 255 bytes per read until read returns -1. For example, a 600-byte
            // body usually arrives as 255, 255 and 90 bytes.
            byte[] b = new byte[255];
            while ((n = is.read(b)) != -1) {
                fos.write(b, 0, n);
            }
        } finally {
            Utils.CloseQuietly(fos);
        }

        return true;
    }

    /**
     * @param queryStrings 索引为偶数的为key，索引为奇数的为value
     */
    private HttpUrl concatUrlAndQueryStrings(HttpUrl url, List<String> queryStrings) {
        // Keys sit at even indices and values at the odd index after them. Only size/2 pairs are
        // read, so a trailing unpaired key is ignored. For example, ["a","1","b"] gives one pair
        // and adds only a=1. Pairs with an empty key or null value are skipped, and
        // addQueryParameter encodes what is added.
        if (queryStrings == null || queryStrings.size() == 0) {
            return url;
        }

        HttpUrl.Builder httpUrlBuilder = url.newBuilder();
        int size = queryStrings.size() / 2;

        for (int i = 0; i < size; ++i) {
            String key = queryStrings.get(2 * i);
            String value = queryStrings.get(2 * i + 1);
            if (!TextUtils.isEmpty(key) && value != null) {
                httpUrlBuilder.addQueryParameter(key, value);
            }
        }

        return httpUrlBuilder.build();
    }

    /**
     * Adds each entry as an encoded query parameter, in the map's iteration order, after any query
     * already in the URL. Empty keys and null values are skipped.
     */
    private HttpUrl concatUrlAndQueryStrings(HttpUrl url, Map<String, String> queryStrings) {
        if (queryStrings == null || queryStrings.size() == 0) {
            return url;
        }

        HttpUrl.Builder httpUrlBuilder = url.newBuilder();

        for (Map.Entry<String, String> entry : queryStrings.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && value != null) {
                httpUrlBuilder.addQueryParameter(key, value);
            }
        }
        return httpUrlBuilder.build();
    }

    /**
     * Checks the method, then the URL, which must be non-empty and parsable by HttpUrl.parse. Each
     * failure raises IllegalArgumentException before any header or body is built.
     */
    private Request createRequest(HttpMethod method, String url, byte[] data) {
        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            throw new IllegalArgumentException("url invalid: " + url);
        }

        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body;

        // The same six headers are set on every request this class builds. The first two come from
        // Config and the rest are fixed literals. header() replaces any earlier value of the same
        // name.
        requestBuilder.header("EnvParams", mConfig.envParams());
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "gclife_agent_app");
        requestBuilder.header("appVersion", "1.0.0");
        requestBuilder.header("deviceId", "xxx");

        // Only POST is accepted for raw bytes. Any other method throws
        // UnsupportedOperationException.
        if (HttpMethod.POST.equals(method)) {
            body = RequestBody.create(MediaType.parse("application/octet-stream"), data);
            requestBuilder = requestBuilder.url(httpUrl).post(body);
        } else {
            throw new UnsupportedOperationException();
        }

        return requestBuilder.build();
    }

    private Request createRequest(HttpMethod method,
                                  String url,
                                  List<String> parameters) {
        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            throw new IllegalArgumentException("url invalid: " + url);
        }

        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body;

        requestBuilder.header("EnvParams", mConfig.envParams());
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "gclife_agent_app");
        requestBuilder.header("appVersion", "1.0.0");
        requestBuilder.header("deviceId", "xxx");

        // POST and PUT put the pairs in a JSON body, while GET adds them to the URL as query
        // parameters.
        if (HttpMethod.POST.equals(method)) {
            body = createJsonBody(parameters);
            requestBuilder = requestBuilder.url(httpUrl).post(body);
        } else if (HttpMethod.GET.equals(method)) {
            httpUrl = concatUrlAndQueryStrings(httpUrl, parameters);
            requestBuilder = requestBuilder.url(httpUrl).get();
        } else if (HttpMethod.PUT.equals(method)) {
            body = createJsonBody(parameters);
            requestBuilder = requestBuilder.url(httpUrl).put(body);
        } else if (HttpMethod.DELETE.equals(method)) {
        } else {
            throw new UnsupportedOperationException();
        }

        return requestBuilder.build();
    }

    private Request createRequest(HttpMethod method,
                                  String url,
                                  Map<String, String> parameters) {
        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            throw new IllegalArgumentException("url invalid: " + url);
        }

        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body;

        requestBuilder.header("EnvParams", mConfig.envParams());
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "gclife_agent_app");
        requestBuilder.header("appVersion", "1.0.0");
        requestBuilder.header("deviceId", "xxx");

        // Same dispatch as the List overload, but each map entry is one key/value pair, with no
        // index pairing.
        if (HttpMethod.POST.equals(method)) {
            body = createJsonBody(parameters);
            requestBuilder = requestBuilder.url(httpUrl).post(body);
        } else if (HttpMethod.GET.equals(method)) {
            httpUrl = concatUrlAndQueryStrings(httpUrl, parameters);
            requestBuilder = requestBuilder.url(httpUrl).get();
        } else if (HttpMethod.PUT.equals(method)) {
            body = createJsonBody(parameters);
            requestBuilder = requestBuilder.url(httpUrl).put(body);
        } else if (HttpMethod.DELETE.equals(method)) {
        } else {
            throw new UnsupportedOperationException();
        }

        return requestBuilder.build();
    }

    /**
     * Only POST is allowed. The body is whatever Gson produces for the given object, so field
     * names follow Gson's rules, not a map's keys.
     */
    private Request createPostRequest(HttpMethod method,
                                      String url,
                                      Object parameters) {
        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            throw new IllegalArgumentException("url invalid: " + url);
        }

        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body;

        requestBuilder.header("EnvParams", mConfig.envParams());
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "gclife_agent_app");
        requestBuilder.header("appVersion", "1.0.0");
        requestBuilder.header("deviceId", "xxx");

        if (HttpMethod.POST.equals(method)) {
            body = createJsonBody(parameters);
            requestBuilder = requestBuilder.url(httpUrl).post(body);
        } else {
            throw new UnsupportedOperationException();
        }

        return requestBuilder.build();
    }

    private Request createRequest(String url,
                                  Map<String, String> parameters,
                                  UploadFile[] files) {
        // Passing a null listener makes the multipart body post without a progress wrapper.
        return createRequestWithProgressListener(url, parameters, files, null);
    }

    private Request createRequestWithProgressListener(String url,
                                                      Map<String, String> parameters,
                                                      UploadFile[] files,
                                                      ProgressListener progressListener) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            throw new IllegalArgumentException("url invalid: " + url);
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();

        bodyBuilder.setType(MultipartBody.FORM);

        // Text fields go into the form first, in the map's iteration order. Entries with an empty
        // key or null value are left out.
        if (parameters != null && parameters.size() != 0) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }
                bodyBuilder.addFormDataPart(key, value);
            }
        }

        // files must not be null, since it is iterated directly. If there are no files and no text
        // fields either, the multipart builder has no parts and its build() throws.
        for (UploadFile uploadFile : files) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), uploadFile.getFile());

            String fileName;

            // The part's field name is the UploadFile name, or the file's own name when that is
            // null, but the filename sent is always the file's own name. For example, name
            // "avatar" with file a.jpg gives field "avatar" and filename "a.jpg".
            if (uploadFile.getName() == null) {
                fileName = uploadFile.getFile().getName();
            } else {
                fileName = uploadFile.getName();
            }

            bodyBuilder.addFormDataPart(fileName, uploadFile.getFile().getName(),
                    fileBody);
        }

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.header("EnvParams", mConfig.envParams());
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "gclife_agent_app");
        requestBuilder.header("appVersion", "1.0.0");
        requestBuilder.header("deviceId", "xxx");

        // With a listener, the built multipart body is wrapped before posting, so the listener
        // sees the bytes of this body as they are written.
        if (progressListener == null) {
            requestBuilder = requestBuilder.url(httpUrl).post(bodyBuilder.build());

        } else {
            RequestBody requestBody = bodyBuilder.build();
            RequestBody fileRequestBody = ProgressHelper.addProgressRequestListener(requestBody,
                    progressListener);
            requestBuilder = requestBuilder.url(httpUrl).post(fileRequestBody);
        }

        return requestBuilder.build();
    }

    /**
     * Turns the flat key/value list into a map and then a JSON object. A repeated key keeps the
     * later value: ["k","1","k","2"] gives {"k":"2"}. A trailing unpaired key is ignored.
     */
    private RequestBody createJsonBody(List<String> parameters) {
        Map<String, String> map = new HashMap<>();

        int size = parameters.size() / 2;

        for (int i = 0; i < size; ++i) {
            String key = parameters.get(2 * i);
            String value = parameters.get(2 * i + 1);
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }
            map.put(key, value);
        }

        return createJsonBody(map);
    }

    /**
     * A null or empty map still yields the body "{}", not an empty one. Otherwise org.json builds
     * the object from the map, so all values are sent as JSON strings.
     */
    private RequestBody createJsonBody(Map<String, String> parameters) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        if (parameters == null || parameters.size() == 0) {
            return RequestBody.create(JSON, "{}");
        }
        JSONObject jsonObject = new JSONObject(parameters);
        return RequestBody.create(JSON, jsonObject.toString());
    }

    /**
     * A new Gson is created on each call, and it serializes the object's fields as Gson's defaults
     * allow.
     */
    private RequestBody createJsonBody(Object parameters) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Gson gson = new Gson();
        return RequestBody.create(JSON, gson.toJson(parameters));
    }

    /**
     * Builds a URL-encoded form from the flat pair list with the same pairing and skipping rules
     * as the query helper. Repeated keys are all kept, in list order.
     */
    private FormBody.Builder createFormBuilder(List<String> parameters) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        if (parameters == null || parameters.size() == 0) {
            return formBuilder;
        }

        int size = parameters.size() / 2;

        for (int i = 0; i < size; ++i) {
            String key = parameters.get(2 * i);
            String value = parameters.get(2 * i + 1);
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }
            formBuilder.add(key, value);
        }
        return formBuilder;
    }

    /**
     * Map version of the form builder. An empty or null map gives a builder with no fields.
     */
    private FormBody.Builder createFormBuilder(Map<String, String> parameters) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        if (parameters == null || parameters.size() == 0) {
            return formBuilder;
        }

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }
            formBuilder.add(key, value);
        }
        return formBuilder;
    }

    /**
     * 隐藏的阻塞调用函数
     */
    private Response callSynchronize(OkHttpClient client, Request request) {
        Response response;
        // Any exception from execute, including I/O errors and timeouts, is wrapped in an
        // HttpException without a status code.
        try {
            //同步的方式获取相应

            response = client.newCall(request).execute();
        } catch (Exception e) {
            throw new HttpException("http request failed: " + request, e);
        }
        // A non-2xx response is closed before throwing, so its connection is released. For
        // example, a 404 becomes HttpException(404, ...). A returned response is always successful
        // and still open, and the caller must read or close its body.
        if (!response.isSuccessful()) {
            response.close();
            throw new HttpException(response.code(), "http response failed: " + response);
        }
        return response;
    }

    /**
     * Reads the whole body as a string, which also closes it, and maps it to the class with
     * Utils.fromJson. Read or parse errors become HttpException.
     */
    private <T> T responseToJson(Response response, Class<T> clazz) {
        try {
            //将相应的结果转为相应的类对象

            String json = response.body().string();

            return Utils.fromJson(json, clazz);
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    /**
     * Same as the Class version, but uses the type held by the TType, so generic types such as
     * lists of a class can be targeted.
     */
    private <T> T responseToJson(Response response, TType<T> ttype) {
        try {
            //将相应的结果转为相应的类对象

            String json = response.body().string();

            return Utils.fromJson(json, ttype.getTType());
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    /**
     * Reads the entire body into memory as text, which also closes it.
     */
    private String responseToString(Response response) {
        try {
            return response.body().string();
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    public static OkHttpClient getsHttpClientSingleton() {
        return sHttpClientSingleton;
    }

    /**
     * Replaces the shared client for instances constructed afterwards. Existing instances keep the
     * builder they copied. Setting null makes the next constructor build a new client from its own
     * Config.
     */
    public static void setHttpClientSingleton(OkHttpClient httpClientSingleton) {
        OkHttpRequestImpl.sHttpClientSingleton = httpClientSingleton;
    }

    /**
     * Runs the call on OkHttp's background thread. Transport errors reach onFailure with code -1,
     * and non-2xx responses reach it with their status and a null exception. When a 2xx body
     * cannot be parsed into httpCallback.getTType(), onFailure gets the exception and the early
     * return keeps onSuccess from also running.
     */
    private <T> void callAsynchronous(OkHttpClient client, Request request, final HttpCallback<T> httpCallback) {
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                httpCallback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    httpCallback.onFailure(response.code(), "http response failed: " + response, null);
                } else {
                    T t;
                    try {
                        t = Utils.fromJson(response.body().string(), httpCallback.getTType());
                    } catch (Exception e) {
                        httpCallback.onFailure(response.code(), "http response failed: " + response, e);
                        return;
                    }
                    httpCallback.onSuccess(response.code(), t);
                }
            }
        });
    }

    /**
     * Same outcomes as callAsynchronous, but the call runs on a wrapped copy of the client that
     * reports response progress to httpCallback. The client passed in is left as it is.
     */
    private <T> void callAsynchronousWithResponseProgress(OkHttpClient client, Request request, final HttpCallback<T> httpCallback) {
        final OkHttpClient newClient = ProgressHelper.addProgressResponseListener(client, new ProgressListener() {
            @Override
            public void onProgress(long bytesCount, long contentLength, boolean done) {
                httpCallback.onProgress(bytesCount, contentLength, done);
            }
        });

        newClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                httpCallback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    httpCallback.onFailure(response.code(), "http response failed: " + response, null);
                } else {
                    T t;
                    try {
                        t = Utils.fromJson(response.body().string(), httpCallback.getTType());
                    } catch (Exception e) {
                        httpCallback.onFailure(response.code(), "http response failed: " + response, e);
                        return;
                    }
                    httpCallback.onSuccess(response.code(), t);
                }
            }
        });
    }
}
