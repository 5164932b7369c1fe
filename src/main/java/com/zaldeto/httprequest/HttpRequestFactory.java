/*
 * When the class loads, it builds a shared Config from the RxTool context, installs the
 * WebView-backed cookie handler as the process-wide default, and calls Upload.permission. create
 * returns a new OkHttpRequestImpl on each call, but they all share one OkHttpClient held
 * statically by OkHttpRequestImpl. To add an interceptor, that client is rebuilt through its
 * builder and the result replaces the shared one.
 */
package com.zaldeto.httprequest;

import android.content.Context;
import android.webkit.CookieManager;

import com.vondear.rxtools.RxTool;
import com.zaldeto.httprequest.cookie.XhrWebkitCookieManager;
import com.zaldeto.httprequest.okhttp.OkHttpRequestImpl;

import java.net.CookieHandler;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class HttpRequestFactory {

    private static Config sConfig;
    public static String sPermission="true";
    private String TAG = HttpRequestFactory.class.getSimpleName();

    private static void init(Context context) {
        sConfig = new Config(context);
        //Cookie
        CookieHandler.setDefault(new XhrWebkitCookieManager(context));

        //申请权限
        Upload.permission(context);
    }

    static {
        // Runs once, on first use of the class, so the Config and the cookie handler exist before
        // any create or getHttpClient call.
        init(RxTool.getContext());
    }

    public static HttpRequest create() {
        return new OkHttpRequestImpl(sConfig);
    }

    public static CookieHandler getCookieHandler(){
        return CookieHandler.getDefault();
    }

    /**
     * Clears the WebView cookie store, which is the same store the installed cookie handler reads
     * and writes.
     */
    public static void clearCookie(){
        CookieManager.getInstance().removeAllCookie();
    }

    public static OkHttpClient getHttpClient(){
        // When no shared client exists yet, an OkHttpRequestImpl is built and thrown away, and the
        // method then returns whatever shared client exists afterwards.
        if(OkHttpRequestImpl.getsHttpClientSingleton()==null)
            new OkHttpRequestImpl(sConfig);
        return OkHttpRequestImpl.getsHttpClientSingleton();
    }

    public static void replaceOkHttpClient(OkHttpClient okHttpClient){
        OkHttpRequestImpl.setHttpClientSingleton(okHttpClient);
    }

    public static void addNetWorkInterceptor(Interceptor interceptor){
        // Each add reads the current client and then writes a rebuilt one. Locking keeps two
        // concurrent adds from both starting from the same client, where one interceptor would be
        // lost. For example, adding A and then B gives a client that has both.
        synchronized (HttpRequestFactory.class) {
            OkHttpClient okHttpClient = HttpRequestFactory.getHttpClient();
            // newBuilder keeps the existing settings and interceptors. A network interceptor runs
            // per network exchange, unlike an application interceptor, which runs once per call.
            OkHttpClient client = okHttpClient.newBuilder().addNetworkInterceptor(interceptor).build();
            OkHttpRequestImpl.setHttpClientSingleton(client);
        }
    }

    public static void addInterceptor(Interceptor interceptor){
        synchronized (HttpRequestFactory.class) {
            OkHttpClient okHttpClient = HttpRequestFactory.getHttpClient();
            OkHttpClient client = okHttpClient.newBuilder().addInterceptor(interceptor).build();
            OkHttpRequestImpl.setHttpClientSingleton(client);
        }
    }

}
