/*
 * Sends HTTP requests through OkHttp for the THttpRequest interface, in blocking forms that return
 * parsed results or strings and in queued forms that report through callbacks. The first
 * constructor call builds one static OkHttpClient from its Config: cookies go through the system
 * CookieHandler, with default timeouts, optional body logging, timed DNS lookups, an optional disk
 * cache and an optional TLS override. Each instance then keeps a builder derived from that client.
 * Most request methods return early when the factory's permission flag reads "false", build a
 * Request with common headers and the user's bearer token, and write a Config timeout triple onto
 * the builder. They then either run the call with callSynchronize and convert the body, or enqueue
 * it and map success, HTTP errors and IO failures onto the callback. callCancel cancels calls by
 * request tag on the static client's dispatcher.
 */
package com.peldelia.manage.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.net.interfaces.THttpRequest;
import com.peldelia.manage.util.EmptyUtils;
import com.vondear.rxtools.RxLogTool;
import com.vondear.rxtools.RxTool;
import com.zaldeto.httprequest.HttpCallback;
import com.zaldeto.httprequest.HttpException;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.ProgressListener;
import com.zaldeto.httprequest.RequestParameter;
import com.zaldeto.httprequest.StreamCallback;
import com.zaldeto.httprequest.TType;
import com.zaldeto.httprequest.UploadFile;
import com.zaldeto.httprequest.Utils;
import com.zaldeto.httprequest.okhttp.ProgressHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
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

/**
 * 网络请求的实现
 */
public class TOkHttpRequestImpl implements THttpRequest {

    /**
     * Written as the "language" header by every request builder in this class, so all requests
     * carry the same value whatever the device locale.
     */
    private final static String language = "EN_US";

    /**
     * Every check is handed to the platform's default X509 trust manager, which is looked up again
     * on each call.
     */
    private static final TrustManager sDefaultTrustManager = new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager().getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(certs, authType);
        }
    };

    private static final HostnameVerifier sDefaultHostnameVerifier =
            (name, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(name, session);

    /**
     * Builds a TrustManagerFactory for the platform's default algorithm on each call and returns
     * its first X509TrustManager. Because nothing is cached, every certificate check pays for a
     * new factory lookup.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the JSSE factory fall back to the system's default trust
            // store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Any factory or init failure is rethrown unchecked, so a certificate check surfaces
            // it as IllegalStateException rather than CertificateException.
            throw new IllegalStateException("no default X509TrustManager", e);
        }
        // Reached only when the factory returns managers of which none is an X509TrustManager.
        throw new IllegalStateException("no default X509TrustManager");
    }

    /**
     * Shared by every instance and by callCancel. It is set once by initHttpClientSingleton, or
     * replaced at any time through setHttpClientSingleton.
     */
    private static OkHttpClient sHttpClientSingleton;
    /**
     * Derived from the shared client and reused by most request methods. Timeouts written onto it
     * stay in place for this instance until the next call overwrites them.
     */
    private final OkHttpClient.Builder mHttpClientBuilder;
    /**
     * Source of the user agent header and of the normal, upload and download timeout triples read
     * on each request.
     */
    private final Config mConfig;

    /**
     * Only the Config passed by the first constructor to find the static client null shapes that
     * client's cookie jar, logging, DNS, cache and TLS settings. Later configs only affect this
     * instance's timeouts and user agent.
     */
    public TOkHttpRequestImpl(Config config) {

        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }

        // This check runs without a lock. initHttpClientSingleton repeats it under the class lock,
        // so racing constructors still end with one client.
        if (sHttpClientSingleton == null) {
            initHttpClientSingleton(config);
        }
        // newBuilder shares the singleton's connection pool and dispatcher with every client built
        // from it, which is what lets callCancel reach calls started here.
        mHttpClientBuilder = sHttpClientSingleton.newBuilder();
        mConfig = config;
    }

    @Override
    public void setSslVerification(boolean enable) {
        // Changes only this instance's builder, so it affects this instance's later requests.
        // Passing true leaves the builder untouched and does not undo an earlier false.
        setSslVerification(mHttpClientBuilder, enable);
    }

    @Override
    public <T> void get(String url, RequestParameter params, HttpCallback<T> callback) {
        // Returns without sending, and the callback is never called, when the factory's permission
        // string is exactly "false". A null or any other value lets the request go through.
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        Request request = createRequest(HttpMethod.GET, url, params);
        // Not a copy: the timeouts below are written onto the instance's shared builder before a
        // client is built from it.
        OkHttpClient.Builder builder = mHttpClientBuilder;
        // The triple is read as index 0 connect, 1 read, 2 write, in milliseconds. For example
        // {10000, 20000, 20000} gives a 10 s connect timeout and 20 s read and write timeouts.
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // The response is parsed into the callback's type on OkHttp's thread, and download
        // progress is forwarded to callback.onProgress.
        callAsynchronousWithResponseProgress(builder.build(), request, callback);
    }

    @Override
    public <T> void post(String url, RequestParameter params, HttpCallback<T> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        // Goes through the same createRequest path as the GET variant above, but with
        // HttpMethod.POST, so the parameters end up in a JSON body instead of the query string.
        Request request = createRequest(HttpMethod.POST, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(builder.build(), request, callback);
    }

    /**
     * Serialises any object with Gson as the JSON body, unlike the Map and List variants. It is
     * not part of the interface overrides.
     */
    public <T> T post(TType<T> type, String url, Object o){
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        Request request = createPostRequest(HttpMethod.POST, url, o);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // Blocks the calling thread. A transport failure or a non-2xx status surfaces as an
        // unchecked HttpException, which this method does not catch.
        Response response = callSynchronize(builder.build(), request);
        // Reads the whole body as a string and converts it with Utils.fromJson into the TType's
        // type. A parse failure is also rethrown as HttpException.
        return responseToJson(response, type);
    }

    @Override
    public <T> T post(TType<T> type, String url, RequestParameter params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Any URL containing "v1/media" first sets "img_permission" to true in the private
        // "permission" preferences, even if the request that follows fails.
        if (url.contains("v1/media")) {
            SharedPreferences preferences = RxTool.getContext().getSharedPreferences("permission", Context.MODE_PRIVATE);
            // apply() writes in the background, so the flag may not yet be on disk when the
            // request starts.
            preferences.edit().putBoolean("img_permission", true).apply();
        }

        Request request = createRequest(HttpMethod.POST, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public <T> T get(TType<T> type, String url, RequestParameter params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Built the same way as the POST variant above, but sent as a GET.
        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public <T> T post(TType<T> type, String url, byte[] data) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Uses the byte[] overload, which sends the array as an application/octet-stream POST
        // body.
        Request request = createRequest(HttpMethod.POST, url, data);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public <T> void post(String url, byte[] data, HttpCallback<T> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        // Same octet-stream body as the blocking byte variant, but the parsed result arrives
        // through the callback.
        Request request = createRequest(HttpMethod.POST, url, data);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(builder.build(), request, callback);
    }

    /**
     * 删除
     */
    @Override
    public String delete(String url, Map<String, String> params) {
        // Returns null and sends nothing, whatever the permission flag or the arguments.
        return null;
    }


    @Override
    public <T> T delete(TType<T> type, String url, RequestParameter params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Built with HttpMethod.GET, so this call travels to the server as a GET request.
        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public <T> T get(TType<T> type, String url, Map<String, String> params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public String get(String url, Map<String, String> params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        // Returns the raw body text. Reading it also closes the response.
        return responseToString(response);
    }

    /**
     * This variant skips the permission flag. The retry choice is written to a copy of the shared
     * builder, so it applies to this request only.
     */
    @Override
    public String get(String url, Map<String, String> params,boolean retry) {

        // The permission flag is not checked here.
        Request request = createRequest(HttpMethod.GET, url, params);

        // build().newBuilder() makes a separate builder, so the timeouts and retry flag written
        // below never reach mHttpClientBuilder.
        OkHttpClient.Builder builder = mHttpClientBuilder.build().newBuilder();
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);
        // With false, OkHttp does not silently retry a failed connection for this request.
        builder.retryOnConnectionFailure(retry);

        Response response = callSynchronize(builder.build(), request);
        return responseToString(response);
    }

    @Override
    public <T> T post(TType<T> type, String url, Map<String, String> params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // A POST with a Map sends the entries as a JSON object. For example {"id":"7"} becomes
        // {"id":"7"}, and a null or empty map becomes {}.
        Request request = createRequest(HttpMethod.POST, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public <T> T put(TType<T> type, String url, List<String> queryStrings) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // The list holds keys and values in alternating order. For example ["name","a"] becomes
        // the JSON body {"name":"a"} on a PUT.
        Request request = createRequest(HttpMethod.PUT, url, queryStrings);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public String post(String url, Map<String, String> params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Same JSON body as the typed POST above, but the caller gets the unparsed body text.
        Request request = createRequest(HttpMethod.POST, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToString(response);
    }

    @Override
    public <T> void get(String url, Map<String, String> params, HttpCallback<T> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // Enqueues on OkHttp's dispatcher, so this method returns before any response arrives.
        callAsynchronousWithResponseProgress(builder.build(), request, callback);
    }

    @Override
    public <T> void post(String url, Map<String, String> params, HttpCallback<T> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        Request request = createRequest(HttpMethod.POST, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(builder.build(), request, callback);
    }

    /**
     * Not an interface override. It sends the map as a JSON PUT body and reports through the
     * callback.
     */
    public <T> void put(String url, Map<String, String> params, HttpCallback<T> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        Request request = createRequest(HttpMethod.PUT, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        callAsynchronousWithResponseProgress(builder.build(), request, callback);
    }

    @Override
    public <T> T upload(TType<T> type, String url, Map<String, String> params, UploadFile[] files) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Multipart request without a progress listener. It uses the upload timeout triple instead
        // of the normal one.
        Request request = createRequest(url, params, files);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.uploadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToJson(response, type);
    }

    @Override
    public String upload(String url, Map<String, String> params, UploadFile[] files) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        // Same multipart body as above, but the caller gets the unparsed body text.
        Request request = createRequest(url, params, files);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.uploadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        Response response = callSynchronize(builder.build(), request);
        return responseToString(response);
    }

    @Override
    public <T> void upload(String url, Map<String, String> params, UploadFile[] files, HttpCallback<T> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        // The listener wraps the request body, so onProgress reports bytes sent while the
        // multipart body is written.
        Request request = createRequestWithProgressListener(
                url,
                params,
                files,
                (currentBytes, totalBytes, done) -> callback.onProgress(currentBytes, totalBytes, done)
        );

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.uploadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // Uses the plain async helper, so only upload progress is reported and not download
        // progress.
        callAsynchronous(builder.build(), request, callback);
    }

    @Override
    public String download(String url, String fileAbsolutePath, boolean overwrite) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        File file = new File(fileAbsolutePath);
        // Returns null before any network call when the target exists and overwriting is off.
        if (file.exists() && !overwrite) {
            return null;
        }
        // The cast selects the List overload. A null list leaves the URL unchanged for a GET.
        Request request = createRequest(HttpMethod.GET, url, (List<String>) null);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.downloadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // Throws HttpException on transport failure or a non-2xx status. Only body reading and
        // file writing below are caught.
        Response response = callSynchronize(builder.build(), request);
        InputStream is = null;
        try {
            is = response.body().byteStream();
            // copy checks existence and overwrite again. If it returns false, the existing path is
            // still returned.
            copy(is, fileAbsolutePath, overwrite);
            return file.getAbsolutePath();
        } catch (Exception e) {
            // A failure while reading or writing is logged with the status code and turned into a
            // null result.
            RxLogTool.e("OkHttpRequestImpl", response.code() + "http response failed: " + response, e);
            return null;
        } finally {
            // Closes the body stream whether or not the copy succeeded.
            Utils.CloseQuietly(is);
        }
    }

    @Override
    public void download(String url, String fileAbsolutePath, boolean overwrite, HttpCallback<String> callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        File file = new File(fileAbsolutePath);
        if (file.exists() && !overwrite) {
            // Reported with code -1 and a null throwable, and no request is sent.
            callback.onFailure(-1, "file alreay exists", null);
            return;
        }
        Request request = createRequest(HttpMethod.GET, url, (List<String>) null);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.downloadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // The client is wrapped so that download progress flows to callback.onProgress while the
        // body is read.
        OkHttpClient okHttpClient = ProgressHelper.addProgressResponseListener(
                builder.build(),
                (currentBytes, totalBytes, done) -> callback.onProgress(currentBytes, totalBytes, done)
        );
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures reach the callback with code -1 and the original IOException.
                callback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    InputStream is = null;
                    try {
                        is = response.body().byteStream();
                        // Runs on OkHttp's thread. The file is written before onSuccess is called.
                        copy(is, fileAbsolutePath, overwrite);
                    } catch (Exception e) {
                        callback.onFailure(response.code(), "http response failed: " + response, null);
                        // After onFailure has been called, the IOException is thrown out of
                        // onResponse, so onSuccess below is skipped.
                        throw new IOException(response.code() + "http response failed: " + response, e);
                    } finally {
                        Utils.CloseQuietly(is);
                    }
                    // The success value is the absolute path of the target file.
                    callback.onSuccess(response.code(), file.getAbsolutePath());
                } else {
                    // Error responses are closed before the callback, so the callback cannot read
                    // their body.
                    response.close();
                    callback.onFailure(response.code(), "http response failed: " + response, null);
                }
            }
        });
    }

    @Override
    public InputStream getStream(String url, Map<String, String> params) {
        if ("false".equals(THttpRequestFactory.sPermission)) return null;

        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.downloadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        // Uses the download timeout triple. A non-2xx status throws before the stream is taken.
        Response response = callSynchronize(builder.build(), request);

        try {
            // The response stays open. The caller owns the returned stream and must close it to
            // release the connection.
            return response.body().byteStream();
        } catch (Exception e) {
            // Carries the status code of the response whose body could not be opened.
            throw new HttpException(response.code(), "http response failed: " + response, e);
        }
    }

    @Override
    public void getStream(String url, Map<String, String> params, StreamCallback callback) {
        if ("false".equals(THttpRequestFactory.sPermission)) return;

        Request request = createRequest(HttpMethod.GET, url, params);

        OkHttpClient.Builder builder = mHttpClientBuilder;
        int[] timeout = mConfig.downloadTimeoutMs();
        builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

        OkHttpClient okHttpClient = ProgressHelper.addProgressResponseListener(
                builder.build(),
                (currentBytes, totalBytes, done) -> callback.onProgress(currentBytes, totalBytes, done)
        );
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The open stream is handed to the callback on OkHttp's thread. The callback
                    // owns closing it.
                    callback.onSuccess(response.code(), response.body().byteStream());
                } else {
                    response.close();
                    // Error statuses close the response first and then report the code with a null
                    // throwable.
                    callback.onFailure(response.code(), "http response failed: " + response, null);
                }
            }
        });
    }

    /**
     * Runs a second null check under the class lock so that only one client is ever assigned.
     */
    private static synchronized void initHttpClientSingleton(Config config) {
        if (sHttpClientSingleton == null) {
            // A fresh builder, so no settings come from an earlier client.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // 通过系统 CookieHandler 读写 cookie
            builder.cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Turns the response's cookies into one "Set-Cookie" header list, which is the
                    // form CookieHandler.put expects.
                    Map<String, List<String>> headers = new HashMap<>();
                    if (cookies != null) {
                        List<String> values = new ArrayList<>();
                        for (Cookie cookie : cookies) {
                            values.add(cookie.toString());
                        }
                        headers.put("Set-Cookie", values);
                        try {
                            // An IOException from the handler is swallowed, so those cookies are
                            // just not stored.
                            CookieHandler.getDefault().put(url.uri(), headers);
                        } catch (IOException e) {
                        }
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    // Always returns a list, empty when the handler fails or has nothing for this
                    // URL.
                    List<Cookie> cookies = new ArrayList<>();
                    try {
                        // The handler is asked with an empty request-header map and answers with a
                        // "Cookie" header built for this URI.
                        Map<String, List<String>> headers = CookieHandler.getDefault().get(url.uri(), new HashMap<String, List<String>>());
                        if (headers != null && headers.size() > 0) {
                            List<String> list = headers.get("Cookie");
                            if (list != null) {
                                for (String cookiesString : list) {
                                    if (cookiesString != null) {
                                        // One header value can hold several cookies joined by ';'.
                                        // For example "a=1; b=2" splits into "a=1" and " b=2", and
                                        // each part is parsed on its own.
                                        String[] split = cookiesString.split(";");
                                        for (String cookieString : split) {
                                            // Cookie.parse returns null for a part it cannot read,
                                            // and such parts are skipped.
                                            Cookie cookie = Cookie.parse(url, cookieString);
                                            if (cookie != null) {
                                                cookies.add(cookie);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                    }
                    return cookies;
                }
            });

            // These normal timeouts form the base that each instance's derived builder starts
            // from.
            int[] timeout = config.normalTimeoutMs();
            builder.connectTimeout(timeout[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeout[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeout[2], TimeUnit.MILLISECONDS);

            // The TLS override is installed only when the config turns verification off. Otherwise
            // OkHttp's default TLS setup stays in place.
            if (!config.enableSSLVerification()) {
                setSslVerification(builder, false);
            }

            if (config.isDebug()) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                // BODY level logs headers and full bodies of every request and response made
                // through this client.
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.interceptors().add(logging);
            }

            builder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    if (hostname == null) {
                        throw new UnknownHostException("hostname == null");
                    } else {
                        long start = System.nanoTime();
                        // Resolves through the platform resolver and times the lookup in
                        // nanoseconds.
                        List<InetAddress> result = Arrays.asList(InetAddress.getAllByName(hostname));
                        long usedTime = System.nanoTime() - start;
                        usedTime = TimeUnit.NANOSECONDS.toMillis(usedTime);

                        // Converted to milliseconds before comparing. For example 3,500,000,000 ns
                        // becomes 3500 ms and is logged, while exactly 3000 ms is not. The result
                        // is returned either way.
                        if (usedTime > 3000) {
                            RxLogTool.e("OkHttpRequestImpl", "Dns too long! Hostname:" + hostname + ", used time : " + usedTime + "ms");
                        }
                        return result;
                    }
                }
            });

            File dir = config.cacheDir();
            // The cache is added only when caching is enabled and a directory is given. The
            // maximum size comes from the config in bytes.
            if (config.enableCache() && dir != null) {
                builder.cache(new Cache(dir, config.cacheMaxSize()));
            }
            // Assigned only after the builder is complete, so other threads never see a
            // half-configured client through this field.
            sHttpClientSingleton = builder.build();
        }
    }

    /**
     * Installs a TLS socket factory whose trust manager defers every check to the platform trust
     * store, and the wrapper hostname verifier. With enable true it does nothing.
     */
    private static void setSslVerification(OkHttpClient.Builder builder, boolean enable) {
        if (!enable) {
            try {
                // A new "TLS" context is built on each call. Null key managers and a null
                // SecureRandom mean no client certificate and the default random source.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{sDefaultTrustManager}, null);
                builder.sslSocketFactory(sc.getSocketFactory());
                builder.hostnameVerifier(sDefaultHostnameVerifier);
            } catch (Exception e) {
                // Any setup failure becomes an HttpException with code -1, which propagates out of
                // the constructor path or setSslVerification.
                throw new HttpException(-1, "disable ssl verification failed", e);
            }
        }
    }

    /**
     * Returns false without writing when the file exists and overwriting is off. Otherwise it
     * truncates the file and streams the input into it, returning true.
     */
    private boolean copy(InputStream is, String filePath, boolean overwrite) throws IOException {
        File f = new File(filePath);
        if (f.exists() && !overwrite) {
            return false;
        }

        // The false append flag truncates any existing file before writing starts.
        FileOutputStream os = new FileOutputStream(filePath, false);
        try {
            // A 255-byte buffer, so a 1 MB body takes about 4,100 reads.
            byte[] buffer = new byte[0xFF];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } finally {
            // Only the output stream is closed here. The caller closes the input stream.
            Utils.CloseQuietly(os);
        }
    }

    // queryStrings 中 key、value 交替排列
    private HttpUrl concatUrlAndQueryStrings(HttpUrl httpUrl, List<String> queryStrings) {
        // Pairs are read two at a time, and an odd trailing key is ignored. For example
        // ["a","1","b"] adds only a=1.
        HttpUrl result = httpUrl;

        if (queryStrings != null && queryStrings.size() != 0) {
            HttpUrl.Builder builder = httpUrl.newBuilder();

            int size = queryStrings.size();
            for (int i = 0; i < size / 2; i++) {
                String key = queryStrings.get(i * 2);
                String value = queryStrings.get(i * 2 + 1);
                // A pair is skipped when its key is empty or its value is null, so a pair never
                // shifts its neighbours.
                if (!TextUtils.isEmpty(key) && value != null) {
                    builder.addQueryParameter(key, value);
                }
            }
            result = builder.build();
        }
        return result;
    }

    /**
     * Sends raw bytes with the media type "application/octet-stream". Only POST is accepted, and any
     * other method throws UnsupportedOperationException.
     */
    private Request createRequest(HttpMethod method, String url, byte[] data) {
        // Validates the method and URL before any header is set, and throws
        // IllegalArgumentException for a null method, an empty URL or one HttpUrl cannot parse.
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

        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", mConfig.userAgent());
        builder.header("osType", "android");
        builder.header("deviceChannel", "peldelia_manage_app");
        builder.header("language", language);
        // The token is read twice from UserInfo. The header is added only when EmptyUtils finds it
        // non-empty, so anonymous requests carry no Authorization.
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            builder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }


        if (HttpMethod.POST.equals(method)) {
            MediaType type = MediaType.parse("application/octet-stream");
            // The byte array is the whole body, with no JSON or form wrapping.
            RequestBody body = RequestBody.create(type, data);
            return builder.url(httpUrl).post(body).build();
        } else {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Shared entry for list-based requests. POST and PUT put the pairs in a JSON body, and GET
     * puts them in the query string.
     */
    private Request createRequest(HttpMethod method, String url, List<String> queryStrings) {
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

        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", mConfig.userAgent());
        builder.header("osType", "android");
        builder.header("deviceChannel", "peldelia_manage_app");
        builder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            builder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }

        if (HttpMethod.POST.equals(method)) {
            // createJsonBody(List) reads the list's size, so a POST or PUT here needs a non-null
            // list.
            builder = builder.url(httpUrl).post(createJsonBody(queryStrings));
        } else if (HttpMethod.GET.equals(method)) {
            builder = builder.url(concatUrlAndQueryStrings(httpUrl, queryStrings)).get();
        } else if (HttpMethod.PUT.equals(method)) {
            builder = builder.url(httpUrl).put(createJsonBody(queryStrings));
        } else if (HttpMethod.DELETE.equals(method)) {
            // DELETE 不设置 url 和请求体
        } else {
            throw new UnsupportedOperationException();
        }
        return builder.build();
    }

    /**
     * Map-based twin of the list overload, with the same header set and the same choice of body or
     * query string for each method.
     */
    private Request createRequest(HttpMethod method, String url, Map<String, String> params) {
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

        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", mConfig.userAgent());
        builder.header("osType", "android");
        builder.header("deviceChannel", "peldelia_manage_app");
        builder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            builder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }

        if (HttpMethod.POST.equals(method)) {
            // A null or empty map still sends the body "{}" on POST.
            builder = builder.url(httpUrl).post(createJsonBody(params));
        } else if (HttpMethod.GET.equals(method)) {
            builder = builder.url(concatUrlAndQueryStrings(httpUrl, params)).get();
        } else if (HttpMethod.PUT.equals(method)) {
            builder = builder.url(httpUrl).put(createJsonBody(params));
        } else if (HttpMethod.DELETE.equals(method)) {
            // DELETE 不设置 url 和请求体
        } else {
            throw new UnsupportedOperationException();
        }
        return builder.build();
    }

    /**
     * Accepts only POST and serialises the object with Gson. Any other method throws
     * UnsupportedOperationException after the URL has been checked.
     */
    private Request createPostRequest(HttpMethod method, String url, Object o) {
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

        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", mConfig.userAgent());
        builder.header("osType", "android");
        builder.header("deviceChannel", "peldelia_manage_app");
        builder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            builder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }

        if (HttpMethod.POST.equals(method)) {
            builder = builder.url(httpUrl).post(createJsonBody(o));
        } else {
            throw new UnsupportedOperationException();
        }
        return builder.build();
    }

    private Request createRequest(String url, Map<String, String> params, UploadFile[] files) {
        // Same multipart request, but without the progress wrapper.
        return createRequestWithProgressListener(url, params, files, null);
    }

    /**
     * Builds a multipart/form-data body: text fields first, then one part per file, with the
     * common headers added. The body is wrapped for upload progress only when a listener is given.
     */
    private Request createRequestWithProgressListener(String url, Map<String, String> params, UploadFile[] files, ProgressListener listener) {

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("url invalid: " + url);
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);

        // Map entries with an empty key or a null value are left out of the form.
        if (params != null && params.size() != 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && value != null) {
                    bodyBuilder.addFormDataPart(key, value);
                }
            }
        }

        // The files array must not be null, because the loop dereferences it directly. An empty
        // array gives a form with text fields only.
        for (UploadFile uf : files) {
            // Every file part is declared as "video/mp4", whatever the file actually contains.
            MediaType contentType = MediaType.parse("video/mp4");
            RequestBody fileBody = RequestBody.create(contentType, uf.getFile());
            // The part's field name falls back to the file's own name when the UploadFile has
            // none. The filename attribute is always the file's name.
            String key = uf.getName() == null ? uf.getFile().getName() : uf.getName();
            bodyBuilder.addFormDataPart(key, uf.getFile().getName(), fileBody);
        }

        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", mConfig.userAgent());
        builder.header("osType", "android");
        builder.header("deviceChannel", "peldelia_manage_app");
        builder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            builder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }

        if (listener == null) {
            return builder.url(httpUrl).post(bodyBuilder.build()).build();
        }

        // The wrapper reports progress as the multipart body is written to the socket.
        RequestBody requestBody = ProgressHelper.addProgressRequestListener(bodyBuilder.build(), listener);
        return builder.url(httpUrl).post(requestBody).build();
    }

    /**
     * Folds alternating pairs into a HashMap, so a repeated key keeps its last value. For example
     * ["a","1","a","2"] becomes {"a":"2"}, and key order in the JSON is not kept.
     */
    private RequestBody createJsonBody(List<String> queryStrings) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < queryStrings.size() / 2; i++) {
            String key = queryStrings.get(i * 2);
            String value = queryStrings.get(i * 2 + 1);
            if (!TextUtils.isEmpty(key) && value != null) {
                params.put(key, value);
            }
        }
        return createJsonBody(params);
    }

    private RequestBody createJsonBody(Map<String, String> params) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // A null or empty map produces the literal "{}" instead of passing through JSONObject.
        if (params == null || params.size() == 0) {
            return RequestBody.create(mediaType, "{}");
        } else {
            // JSONObject escapes the strings. Every value is sent as a JSON string, so "5" stays
            // "5" and never becomes the number 5.
            return RequestBody.create(mediaType, new JSONObject(params).toString());
        }
    }

    //增加自定义请求body
    private RequestBody createJsonBody(Object o) {
        // A new Gson is made on each call. Gson writes a null object as the text "null".
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Gson gson = new Gson();
        return RequestBody.create(mediaType, gson.toJson(o));
    }

    /**
     * Builds a url-encoded form from alternating pairs, with the same skipping rules as the JSON
     * and query helpers. A null or empty list gives an empty builder.
     */
    private FormBody.Builder createFormBuilder(List<String> queryStrings) {
        FormBody.Builder builder = new FormBody.Builder();

        if (queryStrings == null || queryStrings.size() == 0) {
            return builder;
        }

        for (int i = 0; i < queryStrings.size() / 2; i++) {
            String key = queryStrings.get(i * 2);
            String value = queryStrings.get(i * 2 + 1);
            if (!TextUtils.isEmpty(key) && value != null) {
                builder.add(key, value);
            }
        }
        return builder;
    }

    /**
     * Map version of the form builder. It skips empty keys and null values, and entries are added
     * in the map's iteration order.
     */
    private FormBody.Builder createFormBuilder(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params == null || params.size() == 0) {
            return builder;
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && value != null) {
                builder.add(key, value);
            }
        }
        return builder;
    }

    /**
     * Appends each kept entry as an encoded query parameter in the map's iteration order. With a
     * null or empty map the original URL object is returned.
     */
    private HttpUrl concatUrlAndQueryStrings(HttpUrl httpUrl, Map<String, String> queryStrings) {
        HttpUrl result = httpUrl;
        if (queryStrings != null && queryStrings.size() != 0) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : queryStrings.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && value != null) {
                    builder.addQueryParameter(key, value);
                }
            }
            result = builder.build();
        }
        return result;
    }

    /**
     * Runs the call on the current thread. A null return is never possible: failures either throw
     * or return a 2xx response whose body the caller must consume.
     */
    private Response callSynchronize(OkHttpClient client, Request request) {
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            // Any transport or setup exception is wrapped without a status code.
            throw new HttpException("http request failed: " + request, e);
        }

        // A non-2xx response is closed, then throws HttpException carrying its status code.
        if (!response.isSuccessful()) {
            response.close();
            // isSuccessful covers 200 to 299. For example a 404 closes the response and throws
            // HttpException carrying 404.
            throw new HttpException(response.code(), "http response failed: " + response);
        }
        return response;
    }

    /**
     * Class-based variant of the JSON conversion. It reads the whole body as text, which also
     * closes the response.
     */
    private <T> T responseToJson(Response response, Class<T> clazz) {
        try {
            return Utils.fromJson(response.body().string(), clazz);
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    /**
     * Converts with the TType's Type, which can describe generic targets such as a list of beans.
     * Parse errors are rethrown as HttpException.
     */
    private <T> T responseToJson(Response response, TType<T> type) {
        try {
            return Utils.fromJson(response.body().string(), type.getTType());
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    private String responseToString(Response response) {
        try {
            // Reading the body with string() loads it all into memory and closes the response.
            return response.body().string();
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    /**
     * May return null before the first instance has been constructed.
     */
    public static OkHttpClient getsHttpClientSingleton() {
        return sHttpClientSingleton;
    }

    /**
     * Replacing the client affects only instances constructed afterwards, because existing
     * instances keep builders derived from the old client.
     */
    public static void setHttpClientSingleton(OkHttpClient sHttpClientSingleton) {
        TOkHttpRequestImpl.sHttpClientSingleton = sHttpClientSingleton;
    }

    /**
     * Enqueues without response progress. Transport failures report code -1, and HTTP errors
     * report their status code with a null throwable.
     */
    private <T> void callAsynchronous(OkHttpClient client, Request request, HttpCallback<T> callback) {
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Error responses are closed here, because their body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(response.code(), "http response failed: " + response, null);
                } else {
                    // Runs on OkHttp's worker thread, so parsing and onSuccess happen off the main
                    // thread. A parse failure is reported to onFailure.
                    T result;
                    try {
                        result = Utils.fromJson(response.body().string(), callback.getTType());
                    } catch (Exception e) {
                        callback.onFailure(response.code(), "http response failed: " + response, e);
                        return;
                    }
                    callback.onSuccess(response.code(), result);
                }
            }
        });
    }

    /**
     * The client is wrapped by ProgressHelper so that download progress reaches
     * callback.onProgress. Parsing and onSuccess then run on OkHttp's thread, as in
     * callAsynchronous.
     */
    private <T> void callAsynchronousWithResponseProgress(OkHttpClient client, Request request, HttpCallback<T> callback) {
        OkHttpClient okHttpClient = ProgressHelper.addProgressResponseListener(
                client,
                (currentBytes, totalBytes, done) -> callback.onProgress(currentBytes, totalBytes, done)
        );

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(-1, "http request failed: " + call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(response.code(), "http response failed: " + response, null);
                } else {
                    T result;
                    try {
                        // A body that fails to parse is reported through onFailure with the HTTP
                        // status and the exception, and onSuccess is skipped.
                        result = Utils.fromJson(response.body().string(), callback.getTType());
                    } catch (Exception e) {
                        callback.onFailure(response.code(), "http response failed: " + response, e);
                        return;
                    }
                    callback.onSuccess(response.code(), result);
                }
            }
        });
    }

    /**
     * 取消之前使用同一个tag的请求
     */
    public static final void callCancel(Object tag) {
        // Does nothing before the singleton exists. The tag must not be null, because equals is
        // called on it.
        if (sHttpClientSingleton != null) {
            // Queued calls are cancelled before they start. Clients derived through newBuilder
            // share this dispatcher, so their calls are seen too.
            for (Call call : sHttpClientSingleton.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag()))
                    call.cancel();
            }
            // Running calls are cancelled in flight, and their callbacks then get onFailure with
            // the IOException raised by the cancellation.
            for (Call call : sHttpClientSingleton.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag()))
                    call.cancel();
            }
        }
    }
}
