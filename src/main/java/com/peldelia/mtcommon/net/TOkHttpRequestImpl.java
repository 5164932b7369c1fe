/*
 * Sends HTTP requests through OkHttp: blocking and callback-based GET, POST and PUT calls,
 * multipart uploads, downloads to a file and raw body streams. One static client is built once
 * with cookie, DNS, logging, cache and TLS settings. Each instance copies a builder from it, sets
 * timeouts from its Config before every call and builds a client for that call. The createRequest
 * overloads add common headers and a bearer token, then callSynchronize or an enqueued Callback
 * runs the request. Most public methods first read a shared permission string and return null or
 * do nothing when it equals "false".
 */
package com.peldelia.mtcommon.net;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.peldelia.mtcommon.bean.UserInfo;
import com.peldelia.mtcommon.net.interfaces.THttpRequest;
import com.peldelia.mtcommon.util.EmptyUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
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

public class TOkHttpRequestImpl  implements THttpRequest {

    /**
     * Value of the "language" header, which every request builder here sets.
     */
    private static final String language = "EN_US";

    /**
     * Forwards every check to the platform's default X509 trust manager, which is looked up again
     * on each call through platformTrustManager. setSslVerification installs it only when
     * verification is switched off.
     */
    private static final TrustManager sDefaultTrustManager = new X509TrustManager() {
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

    /**
     * Defers each hostname check to the process-wide default verifier of HttpsURLConnection.
     */
    private static final HostnameVerifier sDefaultHostnameVerifier = (hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

    /**
     * Initialising the factory with a null KeyStore selects the system default trust store. The
     * method returns the first X509TrustManager the factory offers. If the factory throws, or
     * offers no X509 manager, the result is an IllegalStateException.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager)
                    return (X509TrustManager) trustManager;
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("default trust manager unavailable", e);
        }
        throw new IllegalStateException("default trust manager unavailable");
    }

    /**
     * Shared client. The first constructor call creates it lazily, and setHttpClientSingleton can
     * replace it. Every instance builder is copied from it, and callCancel walks its dispatcher.
     */
    private static OkHttpClient sHttpClientSingleton = null;

    /**
     * This single builder is reused by every request method of the instance. Each call writes its
     * own timeouts onto it and then builds a new client. Timeouts therefore persist on the builder
     * until the next call overwrites them.
     */
    private final OkHttpClient.Builder mHttpClientBuilder;
    /**
     * Supplies the timeouts, user agent, SSL flag, debug flag and cache settings that this class
     * reads.
     */
    private final Config mConfig;

    /**
     * A null config is rejected. Only the config of the instance that first creates the singleton
     * shapes its cookie, DNS, logging and cache setup. A later config affects only its own
     * instance's timeouts and User-Agent header.
     */
    public TOkHttpRequestImpl(Config config) {
        if (config == null)
            throw new IllegalArgumentException("config cannot be null");
        // This unlocked check avoids taking the lock on most calls; initHttpClientSingleton
        // repeats the check under its lock.
        if (sHttpClientSingleton == null)
            initHttpClientSingleton(config);
        // OkHttpClient.newBuilder shares the connection pool and dispatcher with the singleton.
        // That is why callCancel on the singleton also reaches calls made by clients built from
        // this builder.
        this.mHttpClientBuilder = sHttpClientSingleton.newBuilder();
        this.mConfig = config;
    }

    @Override
    public void setSslVerification(boolean enableSSLVerification) {
        // setSslVerification acts only when the flag is false. Passing true changes nothing, so it
        // cannot undo an earlier false on this builder.
        setSslVerification(mHttpClientBuilder, enableSSLVerification);
    }

    @Override
    public <T> void get(String url, RequestParameter requestParameters, HttpCallback<T> httpCallback) {
        // Only the exact string "false" blocks the call. A null or any other value lets the
        // request go ahead. When blocked, this callback variant returns without ever calling
        // httpCallback.
        if (!"false".equals(THttpRequestFactory.sPermission)){
            Request request = createRequest(HttpMethod.GET, url, requestParameters);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            // Each timeout array is read as index 0 = connect, 1 = read, 2 = write, all in
            // milliseconds. For example, {10000, 20000, 30000} gives a 10 s connect, 20 s read and
            // 30 s write limit.
            int[] timeouts = mConfig.normalTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();
            // Wraps the client so httpCallback.onProgress fires while the response body downloads.
            // The JSON result then arrives through onSuccess or onFailure on OkHttp's callback
            // thread.
            callAsynchronousWithResponseProgress(okHttpClient, request, httpCallback);
        }
    }

    @Override
    public <T> void post(String url, RequestParameter requestParameters, HttpCallback<T> httpCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)){
            Request request = createRequest(HttpMethod.POST, url, requestParameters);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.normalTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();
            callAsynchronousWithResponseProgress(okHttpClient, request, httpCallback);
        }
    }

    /**
     * Serialises any object with Gson as the JSON body. It returns null when blocked. It throws
     * HttpException on a transport failure, a non-2xx status or a parse error.
     */
    public <T> T post(TType<T> ttype, String url, Object requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createPostRequest(HttpMethod.POST, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        // Blocks the calling thread until the response arrives. responseToJson reads the whole
        // body and maps it to the type ttype describes.
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T post(TType<T> ttype, String url, RequestParameter requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        // For any URL containing "v1/media", this stores img_permission = true in the "permission"
        // preferences before the request is sent. Mode 0 is MODE_PRIVATE, and apply() writes
        // asynchronously.
        if (url.contains("v1/media")) {
            SharedPreferences sharedPreferences3 =RxTool.getContext().getSharedPreferences("permission", 0);
            sharedPreferences3.edit().putBoolean("img_permission",true).apply();
        }
        Request request = createRequest(HttpMethod.POST, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T get(TType<T> ttype, String url, RequestParameter requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.GET, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T post(TType<T> ttype, String url, byte[] data) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        // The byte[] overload of createRequest accepts only POST.
        Request request = createRequest(HttpMethod.POST, url, data);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> void post(String url, byte[] data, HttpCallback<T> httpCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)) {
            Request request = createRequest(HttpMethod.POST, url, data);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.normalTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();
            callAsynchronousWithResponseProgress(okHttpClient, request, httpCallback);
        }
    }

    @Override
    public <T> T delete(TType<T> ttype, String url, RequestParameter requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        // The request is built with HttpMethod.GET, so the parameters travel in the query string
        // and no body is sent.
        Request request = createRequest(HttpMethod.GET, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T get(TType<T> ttype, String url, Map<String, String> requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.GET, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    /**
     * Returns the raw body text instead of a parsed object.
     */
    @Override
    public String get(String url, Map<String, String> requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.GET, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToString(response);
    }

    @Override
    public String delete(String url, Map<String, String> requestParameters) {
        return null;
    }

    @Override
    public String get(String url, Map<String, String> requestParameters, boolean retryOnConnectionFailure) {
        // No permission check is made here, so this variant sends its request even when the flag
        // is "false".
        Request request = createRequest(HttpMethod.GET, url, requestParameters);
        // Building a client and copying its builder gives a throwaway builder. The timeouts and
        // retry flag set below therefore do not persist on mHttpClientBuilder.
        OkHttpClient.Builder builder = this.mHttpClientBuilder.build().newBuilder();

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        // When this is false, OkHttp does not silently retry after a connection failure.
        builder.retryOnConnectionFailure(retryOnConnectionFailure);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToString(response);
    }

    @Override
    public <T> T post(TType<T> ttype, String url, Map<String, String> requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.POST, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public <T> T put(TType<T> ttype, String url, RequestParameter requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.PUT, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public String post(String url, Map<String, String> requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.POST, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.normalTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        // Returns the body text, which callSynchronize has already checked to be a 2xx response.
        return responseToString(response);
    }

    @Override
    public <T> void get(String url, Map<String, String> requestParameters, HttpCallback<T> httpCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)){
            Request request = createRequest(HttpMethod.GET, url, requestParameters);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.normalTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();
            callAsynchronousWithResponseProgress(okHttpClient, request, httpCallback);
        }
    }

    @Override
    public <T> void post(String url, Map<String, String> requestParameters, HttpCallback<T> httpCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)){
            Request request = createRequest(HttpMethod.POST, url, requestParameters);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.normalTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();
            callAsynchronousWithResponseProgress(okHttpClient, request, httpCallback);
        }
    }

    @Override
    public <T> T upload(TType<T> ttype, String url, Map<String, String> requestParameters, UploadFile[] files) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        // Builds a multipart form with no progress listener.
        Request request = createRequest(url, requestParameters, files);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        // Upload timeouts come from their own Config entry, separate from the normal request
        // timeouts.
        int[] timeouts = mConfig.uploadTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToJson(response, ttype);
    }

    @Override
    public String upload(String url, Map<String, String> requestParameters, UploadFile[] files) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(url, requestParameters, files);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.uploadTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        return responseToString(response);
    }

    @Override
    public <T> void upload(String url, Map<String, String> requestParameters, UploadFile[] files, final HttpCallback<T> httpCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)){
            // Reports request-body write progress, meaning bytes uploaded, to
            // httpCallback.onProgress.
            Request request = createRequestWithProgressListener(url, requestParameters, files, (bytesCount, contentLength, done) -> httpCallback.onProgress(bytesCount, contentLength, done));
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.uploadTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            OkHttpClient okHttpClient = builder.build();
            // Uses callAsynchronous rather than the progress variant, so only upload progress is
            // reported and no download progress is.
            callAsynchronous(okHttpClient, request, httpCallback);
        }
    }

    @Override
    public String download(String url, String filename, boolean fileExistsCovered) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        File file = new File(filename);
        if (file.exists() && !fileExistsCovered)
            return null;
        // The cast picks the List overload. Passing null adds no query parameters.
        Request request = createRequest(HttpMethod.GET, url, (List<String>) null);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        // Downloads use their own timeout entry in Config.
        int[] timeouts = mConfig.downloadTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        @SuppressWarnings("UnusedAssignment") InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            // copy checks for the file again. Its boolean result is not read here, so the path is
            // returned even if copy skipped writing.
            copy(inputStream, filename, fileExistsCovered);
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Logs the status code, immediately followed by the response description, together
            // with the exception.
            RxLogTool.e("OkHttpRequestImpl", response.code() + "http response failed: " + response, e);
            return null;
        } finally {
            // Runs even when the copy fails. The inputStream is still null here if reading the
            // body threw first.
            Utils.CloseQuietly(inputStream);
        }
    }

    @Override
    public void download(String url, final String filename, final boolean fileExistsCovered, final HttpCallback<String> httpCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)){
            final File file = new File(filename);
            if (file.exists() && !fileExistsCovered) {
                // When the file exists and overwriting is not allowed, this fails at once on the
                // caller's thread with code -1, and no request is sent.
                httpCallback.onFailure(-1, "file alreay exists", null);
                return;
            }
            Request request = createRequest(HttpMethod.GET, url, (List<String>) null);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.downloadTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            // Attaches response progress to the client, so onProgress fires while copy reads the
            // body.
            OkHttpClient okHttpClient = ProgressHelper.addProgressResponseListener(builder.build(), (bytesCount, contentLength, done) -> httpCallback.onProgress(bytesCount, contentLength, done));
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    httpCallback.onFailure(-1, "http request failed: " + call.request(), e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is closed before the failure is reported, and the status
                    // code is passed on.
                    if (!response.isSuccessful()) {
                        response.close();
                        httpCallback.onFailure(response.code(), "http response failed: " + response, null);
                    } else {
                        @SuppressWarnings("UnusedAssignment") InputStream inputStream = null;
                        try {
                            inputStream = response.body().byteStream();
                            copy(inputStream, filename, fileExistsCovered);
                        } catch (Exception e) {
                            // When the copy fails, onFailure is called and the IOException thrown
                            // next leaves onResponse, so onSuccess is never reached.
                            httpCallback.onFailure(response.code(), "http response failed: " + response, null);
                            throw new IOException("" + response.code() + "http response failed: " + response, e);
                        } finally {
                            Utils.CloseQuietly(inputStream);
                        }
                        // Runs after the stream has closed, on OkHttp's callback thread.
                        httpCallback.onSuccess(response.code(), file.getAbsolutePath());
                    }
                }
            });
        }
    }

    @Override
    public InputStream getStream(String url, Map<String, String> requestParameters) {
        if ("false".equals(THttpRequestFactory.sPermission)){
            return null;
        }
        Request request = createRequest(HttpMethod.GET, url, requestParameters);
        OkHttpClient.Builder builder = this.mHttpClientBuilder;

        int[] timeouts = mConfig.downloadTimeoutMs();
        builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
        builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = builder.build();
        Response response = callSynchronize(okHttpClient, request);
        try {
            return response.body().byteStream();
        } catch (Exception e) {
            // Any failure to obtain the body stream becomes an HttpException that carries the
            // status code.
            throw new HttpException(response.code(), "http response failed: " + response, e);
        }
    }

    @Override
    public void getStream(String url, Map<String, String> requestParameters, final StreamCallback streamCallback) {
        if (!"false".equals(THttpRequestFactory.sPermission)){
            Request request = createRequest(HttpMethod.GET, url, requestParameters);
            OkHttpClient.Builder builder = this.mHttpClientBuilder;

            int[] timeouts = mConfig.downloadTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);
            // Progress is reported while the consumer reads the stream, not when the response
            // arrives.
            OkHttpClient okHttpClient = ProgressHelper.addProgressResponseListener(builder.build(), (bytesCount, contentLength, done) -> streamCallback.onProgress(bytesCount, contentLength, done));
            okHttpClient.newCall(request).enqueue(new Callback() {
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
                        // The body is handed over unread and stays open, so the callback owns the
                        // stream and must close it.
                        streamCallback.onSuccess(response.code(), response.body().byteStream());
                    }
                }
            });
        }
    }

    @SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
    private static synchronized void initHttpClientSingleton(Config config) {
        if (sHttpClientSingleton == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Stores and loads cookies through the JVM-wide CookieHandler.getDefault(). Cookies
            // therefore live in whatever handler the process has installed, not in OkHttp.
            builder.cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Each cookie's toString form goes under a "Set-Cookie" key, because
                    // CookieHandler.put takes response headers. A null cookie list stores nothing.
                    // An IOException from the handler is swallowed, and the cookies are dropped.
                    Map<String, List<String>> cookieMap = new HashMap<>();
                    if (cookies != null) {
                        List<String> cookieValueList = new ArrayList<>();
                        for (Cookie cookie : cookies) {
                            @SuppressWarnings("UnnecessaryLocalVariable") String cookieValue = cookie.toString();
                            cookieValueList.add(cookieValue);
                        }
                        cookieMap.put("Set-Cookie", cookieValueList);
                        try {
                            CookieHandler.getDefault().put(url.uri(), cookieMap);
                        } catch (IOException ignored) {}
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookieList = new ArrayList<>();
                    try {
                        Map<String, List<String>> cookieMap = CookieHandler.getDefault().get(url.uri(), new HashMap<String, List<String>>());
                        if (cookieMap != null && cookieMap.size() > 0) {
                            List<String> cookieKeyList = cookieMap.get("Cookie");
                            if (cookieKeyList != null) {
                                for (String cookiesString : cookieKeyList) {
                                    if (cookiesString != null) {
                                        String[] cookieArray = cookiesString.split(";");
                                        for (String cookieString : cookieArray) {
                                            Cookie cookie = Cookie.parse(url, cookieString);
                                            if (cookie != null)
                                                cookieList.add(cookie);
                                        }
                                    }
                                }
                                // Any path without a usable "Cookie" entry, or with an IOException
                                // from the handler, ends with an empty list, so the request
                                // carries no cookies.
                                return cookieList;
                            }
                        }
                    } catch (IOException e) {
                    }
                    return cookieList;
                }
            });

            // These timeouts stay on the singleton, but each instance overwrites them on its own
            // copy before every call.
            int[] timeouts = config.normalTimeoutMs();
            builder.connectTimeout(timeouts[0], TimeUnit.MILLISECONDS);
            builder.readTimeout(timeouts[1], TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeouts[2], TimeUnit.MILLISECONDS);

            // Installs the forwarding trust manager and the default hostname verifier only when
            // Config turns verification off.
            if (!config.enableSSLVerification())
                setSslVerification(builder, false);

            if (config.isDebug()) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                // BODY level logs request and response lines, headers and full bodies for every
                // call made by clients derived from this one.
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.interceptors().add(logging);
            }

            // DNS 拦截
            builder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    if (hostname == null)
                        throw new UnknownHostException("hostname == null");
                    long start_ts = System.nanoTime();
                    @SuppressWarnings("UnnecessaryLocalVariable") List<InetAddress> ipAddrList = Arrays.asList(InetAddress.getAllByName(hostname));
                    long used_time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start_ts);
                    // A lookup slower than 3000 ms is logged as an error, but its addresses are
                    // still returned unchanged.
                    if (used_time > 3000L)
                        RxLogTool.e("OkHttpRequestImpl", "Dns too long! Hostname:" + hostname + ", used time : " + used_time + "ms");
                    return ipAddrList;
                }
            });

            File cacheDir = config.cacheDir();
            // The disk cache is added only when caching is enabled and a directory is given.
            // cacheMaxSize is the size limit in bytes.
            if (config.enableCache() && cacheDir != null) {
                builder.cache(new Cache(cacheDir, config.cacheMaxSize()));
            }
            sHttpClientSingleton = builder.build();
        }
    }

    /**
     * When the flag is false, this builds a TLS SSLContext around sDefaultTrustManager, then sets
     * its socket factory and sDefaultHostnameVerifier on the given builder. When it is true,
     * nothing happens. Any failure is wrapped in an HttpException with code -1.
     */
    private static void setSslVerification(OkHttpClient.Builder httpClientBuilder, boolean sslVerification) {
        if (!sslVerification) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{sDefaultTrustManager}, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                httpClientBuilder.sslSocketFactory(sslSocketFactory);
                httpClientBuilder.hostnameVerifier(sDefaultHostnameVerifier);
            } catch (Exception e) {
                throw new HttpException(-1, "disable ssl verification failed", e);
            }
        }
    }

    /**
     * Returns false without writing when the file exists and overwriting is not allowed. Otherwise
     * the file is truncated and filled in 255-byte chunks until read returns -1. For example, a
     * 600-byte body is written as 255, 255 and 90 bytes. The output stream is closed even on
     * error; the input stream is left for the caller to close.
     */
    private boolean copy(InputStream inputStream, String filename, boolean fileExistsCovered) throws IOException {
        File file = new File(filename);
        if (file.exists() && !fileExistsCovered)
            return false;
        @SuppressWarnings("resource") FileOutputStream fileOutputStream = new FileOutputStream(filename, false);
        try {
            byte[] buffer = new byte[255];
            for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                fileOutputStream.write(buffer, 0, read);
            }
        } finally {
            Utils.CloseQuietly(fileOutputStream);
        }
        return true;
    }

    /**
     * Reads the list as alternating key and value entries. Because size / 2 drops an odd trailing
     * entry, ["a","1","b"] yields only a=1. A pair with an empty key or a null value is skipped.
     * Null or empty input returns the URL unchanged.
     */
    private HttpUrl concatUrlAndQueryStrings(HttpUrl httpUrl, List<String> queryStrings) {
        if (queryStrings == null || queryStrings.size() == 0)
            return httpUrl;
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        for (int i = 0, size = queryStrings.size() / 2; i < size; i++) {
            String key = queryStrings.get(i * 2 + 0);
            String value = queryStrings.get(i * 2 + 1);
            if (!TextUtils.isEmpty(key) && (value != null))
                urlBuilder.addQueryParameter(key, value);
        }
        return urlBuilder.build();
    }

    /**
     * Every createRequest variant validates the method and URL the same way. An empty URL or one
     * HttpUrl cannot parse throws IllegalArgumentException. Only POST is accepted here; any other
     * method throws UnsupportedOperationException.
     */
    private Request createRequest(HttpMethod httpMethod, String url, byte[] data) {
        if (httpMethod == null)
            throw new IllegalArgumentException("method cannot be null");
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url cannot be null or empty");
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null)
            throw new IllegalArgumentException("url invalid: " + url);

        Request.Builder requestBuilder = new Request.Builder();
        // header() replaces any earlier value, so each request carries exactly one of each common
        // header.
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "peldelia_manage_app");
        requestBuilder.header("language", language);
        // Adds a bearer token only when the current user's token is non-empty. The token is read
        // from UserInfo at the moment the request is built.
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            requestBuilder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }
        RequestBody requestBody = null;
        if (HttpMethod.POST.equals(httpMethod)) {
            requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        } else
            throw new UnsupportedOperationException();
        return requestBuilder.url(httpUrl).post(requestBody).build();
    }

    private Request createRequest(HttpMethod httpMethod, String url, List<String> queryStrings) {
        if (httpMethod == null)
            throw new IllegalArgumentException("method cannot be null");
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url cannot be null or empty");
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null)
            throw new IllegalArgumentException("url invalid: " + url);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "peldelia_manage_app");
        requestBuilder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            requestBuilder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }
        // POST and PUT send the pairs as a JSON body to the bare URL. GET appends them to the
        // query string instead.
        if (HttpMethod.POST.equals(httpMethod)) {
            requestBuilder = requestBuilder.url(httpUrl).post(createJsonBody(queryStrings));
        } else if (HttpMethod.GET.equals(httpMethod)) {
            requestBuilder = requestBuilder.url(concatUrlAndQueryStrings(httpUrl, queryStrings)).get();
        } else if (HttpMethod.PUT.equals(httpMethod)) {
            requestBuilder = requestBuilder.url(httpUrl).put(createJsonBody(queryStrings));
        } else if (HttpMethod.DELETE.equals(httpMethod)) {
        } else
            throw new UnsupportedOperationException();
        return requestBuilder.build();
    }

    /**
     * Same dispatch as the List variant, but with a map, so each key appears at most once.
     */
    private Request createRequest(HttpMethod httpMethod, String url, Map<String, String> queryStrings) {
        if (httpMethod == null)
            throw new IllegalArgumentException("method cannot be null");
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url cannot be null or empty");
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null)
            throw new IllegalArgumentException("url invalid: " + url);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "peldelia_manage_app");
        requestBuilder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            requestBuilder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }
        if (HttpMethod.POST.equals(httpMethod)) {
            requestBuilder = requestBuilder.url(httpUrl).post(createJsonBody(queryStrings));
        } else if (HttpMethod.GET.equals(httpMethod)) {
            // Query parameters follow the map's iteration order.
            requestBuilder = requestBuilder.url(concatUrlAndQueryStrings(httpUrl, queryStrings)).get();
        } else if (HttpMethod.PUT.equals(httpMethod)) {
            requestBuilder = requestBuilder.url(httpUrl).put(createJsonBody(queryStrings));
        } else if (HttpMethod.DELETE.equals(httpMethod)) {
        } else
            throw new UnsupportedOperationException();
        return requestBuilder.build();
    }

    /**
     * Only POST is accepted. The object becomes the JSON body through Gson.
     */
    private Request createPostRequest(HttpMethod httpMethod, String url, Object QBean) {
        if (httpMethod == null)
            throw new IllegalArgumentException("method cannot be null");
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url cannot be null or empty");
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null)
            throw new IllegalArgumentException("url invalid: " + url);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "peldelia_manage_app");
        requestBuilder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            requestBuilder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }
        if (HttpMethod.POST.equals(httpMethod)) {
            requestBuilder = requestBuilder.url(httpUrl).post(createJsonBody(QBean));
        } else
            throw new UnsupportedOperationException();
        return requestBuilder.build();
    }

    private Request createRequest(String url, Map<String, String> queryStrings, UploadFile[] files) {
        // Delegates with a null listener, which yields a plain multipart body with no progress
        // wrapper.
        return createRequestWithProgressListener(url, queryStrings, files, null);
    }

    /**
     * Builds a multipart/form-data POST. Each non-empty key with a non-null value becomes a text
     * field. Each file becomes a part whose field name is the UploadFile name, or the file's own
     * name when that is null, and whose filename is always the file's own name.
     */
    private Request createRequestWithProgressListener(String url, Map<String, String> queryStrings, UploadFile[] files, ProgressListener progressListener) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url cannot be null or empty");
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null)
            throw new IllegalArgumentException("url invalid: " + url);
        @SuppressWarnings("deprecation") MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        if (queryStrings != null && queryStrings.size() != 0) {
            Iterator<Map.Entry<String, String>> iterator = queryStrings.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && (value != null))
                    bodyBuilder.addFormDataPart(key, value);
            }
        }

        for (UploadFile file : files) {
            // Every file part is labelled video/mp4, whatever the file actually contains.
            RequestBody fileBody = RequestBody.create(MediaType.parse("video/mp4"), file.getFile());
            String filename = (file.getName() == null) ? file.getFile().getName() : file.getName();
            bodyBuilder.addFormDataPart(filename, file.getFile().getName(), fileBody);
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("User-Agent", mConfig.userAgent());
        requestBuilder.header("osType", "android");
        requestBuilder.header("deviceChannel", "peldelia_manage_app");
        requestBuilder.header("language", language);
        if (!EmptyUtils.isStringEmpty(UserInfo.getInstance().getToken())) {
            requestBuilder.header("Authorization", "Bearer " + UserInfo.getInstance().getToken());
        }
        // With a listener, the body is wrapped so that write progress is reported while it
        // uploads.
        if (progressListener == null) {
            return requestBuilder.url(httpUrl).post(bodyBuilder.build()).build();
        } else {
            RequestBody body = ProgressHelper.addProgressRequestListener(bodyBuilder.build(), progressListener);
            return requestBuilder.url(httpUrl).post(body).build();
        }
    }

    /**
     * Turns the alternating key/value list into a map and delegates. An odd trailing entry is
     * ignored, and a repeated key keeps its last value. For example, ["id","7","name","x"] becomes
     * {"id":"7","name":"x"}.
     */
    private RequestBody createJsonBody(List<String> requestParameters) {
        Map<String, String> bodyMap = new HashMap<>();
        for (int i = 0, size = requestParameters.size() / 2; i < size; i++) {
            String key = requestParameters.get(i * 2 + 0);
            String value = requestParameters.get(i * 2 + 1);
            if (!TextUtils.isEmpty(key) && (value != null))
                bodyMap.put(key, value);
        }
        return createJsonBody(bodyMap);
    }

    /**
     * A null or empty map sends "{}". Otherwise JSONObject builds the body, so every value is a
     * JSON string: id = 7 is sent as {"id":"7"}. Key order follows the HashMap and is not fixed.
     */
    private RequestBody createJsonBody(Map<String, String> requestParameters) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody;
        if (requestParameters == null || requestParameters.size() == 0)
            requestBody = RequestBody.create(JSON, "{}");
        else {
            JSONObject jsonObject = new JSONObject(requestParameters);
            requestBody = RequestBody.create(JSON, jsonObject.toString());
        }
        return requestBody;
    }

    /**
     * Uses a new Gson for each call with default settings. Fields are serialised as Gson maps
     * them, and nulls are omitted by default.
     */
    private RequestBody createJsonBody(Object QBean) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Gson gs = new Gson();
        return RequestBody.create(JSON, gs.toJson(QBean));
    }

    /**
     * Alternating key/value list to URL-encoded form fields. The pair rules are the same as in
     * concatUrlAndQueryStrings. Null or empty input returns an empty builder.
     */
    private FormBody.Builder createFormBuilder(List<String> requestParameters) {
        FormBody.Builder builder = new FormBody.Builder();
        if (requestParameters == null || requestParameters.size() == 0)
            return builder;
        for (int i = 0, size = requestParameters.size() / 2; i < size; i++) {
            String key = requestParameters.get(i * 2 + 0);
            String value = requestParameters.get(i * 2 + 1);
            if (!TextUtils.isEmpty(key) && (value != null))
                builder.add(key, value);
        }
        return builder;
    }

    /**
     * Map version of the form builder. Entries with an empty key or a null value are skipped.
     */
    private FormBody.Builder createFormBuilder(Map<String, String> requestParameters) {
        FormBody.Builder builder = new FormBody.Builder();
        if (requestParameters == null || requestParameters.size() == 0)
            return builder;
        Iterator<Map.Entry<String, String>> iterator = requestParameters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && (value != null))
                builder.add(key, value);
        }
        return builder;
    }

    /**
     * Adds each non-empty key with a non-null value as a query parameter. A null or empty map
     * returns the original URL.
     */
    private HttpUrl concatUrlAndQueryStrings(HttpUrl httpUrl, Map<String, String> queryStrings) {
        if (queryStrings == null || queryStrings.size() == 0)
            return httpUrl;
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        Iterator<Map.Entry<String, String>> iterator = queryStrings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && (value != null))
                urlBuilder.addQueryParameter(key, value);
        }
        return urlBuilder.build();
    }

    /**
     * Runs the call on the calling thread. Any exception from execute is wrapped without a status
     * code. On success the caller owns the open body; responseToJson and responseToString consume
     * it, because ResponseBody.string() reads the whole body and closes it.
     */
    private Response callSynchronize(OkHttpClient okHttpClient, Request request) {
        Response response;
        try {
            response = okHttpClient.newCall(request).execute();
        } catch (Exception e) {
            throw new HttpException("http request failed: " + request, e);
        }
        // Non-2xx responses are closed, then throw with their status code.
        if (!response.isSuccessful()) {
            response.close();
            // The status code from response.code() is passed to the caller through the exception.
            throw new HttpException(response.code(), "http response failed: " + response);
        }
        return response;
    }

    /**
     * Parses the full body text into the given class. Any read or parse error becomes an
     * HttpException without a status code.
     */
    private <T> T responseToJson(Response response, Class<T> clazz) {
        try {
            return Utils.fromJson(response.body().string(), clazz);
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    /**
     * Same as the Class overload, but with the generic Type carried by TType. This lets
     * parameterised types such as lists of beans be parsed.
     */
    private <T> T responseToJson(Response response, TType<T> ttype) {
        try {
            return Utils.fromJson(response.body().string(), ttype.getTType());
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }

    /**
     * Reads the whole body as text, which also closes it.
     */
    private String responseToString(Response response) {
        try {
            return response.body().string();
        } catch (Exception e) {
            throw new HttpException("http response failed: " + response, e);
        }
    }


    // okhttp网络库取消Callback队列中的请求
    public static final void callCancel(Object tag) {
        // Does nothing before the singleton exists. It cancels queued calls first, then running
        // calls, whose request tag equals the given tag. Clients built from instance builders
        // share this dispatcher, so their calls are matched too.
        if (sHttpClientSingleton != null) {

            for (Call call : sHttpClientSingleton.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }

            for (Call call : sHttpClientSingleton.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Returns the shared client, or null until the first constructor or setHttpClientSingleton has
     * run.
     */
    public static OkHttpClient getsHttpClientSingleton() {
        return sHttpClientSingleton;
    }

    /**
     * Replacing the client affects only instances constructed afterwards and callCancel. Existing
     * instances keep the builder they copied. Setting null makes the next constructor rebuild the
     * client from its config.
     */
    public static void setHttpClientSingleton(OkHttpClient httpClientSingleton) {
        sHttpClientSingleton = httpClientSingleton;
    }

    @SuppressWarnings("unchecked")
    private <T> void callAsynchronous(OkHttpClient okHttpClient, Request request, final HttpCallback<T> httpCallback) {
        okHttpClient.newCall(request).enqueue(new Callback() {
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
                    // Parsing happens on OkHttp's callback thread; a parse error reaches onFailure.
                    Object responseObject;
                    try {
                        responseObject = Utils.fromJson(response.body().string(), httpCallback.getTType());
                    } catch (Exception e) {
                        httpCallback.onFailure(response.code(), "http response failed: " + response, e);
                        return;
                    }
                    // The unchecked cast relies on getTType() describing T, so that the parsed
                    // object really is a T.
                    httpCallback.onSuccess(response.code(), (T) responseObject);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void callAsynchronousWithResponseProgress(OkHttpClient okHttpClient, Request request, final HttpCallback<T> httpCallback) {
        // Returns a wrapped client that reports response-body read progress. Apart from
        // onProgress, the callback flow matches callAsynchronous.
        OkHttpClient client = ProgressHelper.addProgressResponseListener(okHttpClient, (bytesCount, contentLength, done) -> httpCallback.onProgress(bytesCount, contentLength, done));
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
                    Object responseObject;
                    try {
                        responseObject = Utils.fromJson(response.body().string(), httpCallback.getTType());
                    } catch (Exception e) {
                        httpCallback.onFailure(response.code(), "http response failed: " + response, e);
                        return;
                    }
                    // Called only after parsing succeeded. A parse failure returns early after
                    // calling onFailure.
                    httpCallback.onSuccess(response.code(), (T) responseObject);
                }
            }
        });
    }

}
