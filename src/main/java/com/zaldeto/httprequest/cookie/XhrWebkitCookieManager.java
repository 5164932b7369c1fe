/*
 * Backs the java.net cookie handler API with Android's WebView cookie store, so HTTP connections
 * that use the default handler share cookies with WebViews. put passes every Set-Cookie and
 * Set-Cookie2 value to the WebView store under the request URL and notifies the optional listener.
 * get turns the WebView store's cookie string for a URL into a single Cookie header. The
 * superclass's own CookieStore is not used by these overrides, and getCookieStore throws.
 */
package com.zaldeto.httprequest.cookie;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.vondear.rxtools.RxLogTool;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XhrWebkitCookieManager extends CookieManager{
    private static final String TAG = XhrWebkitCookieManager.class.getSimpleName();

    public interface CookiePutInListener{
        void onCookiePutIn(URI uri);
    }

    private CookiePutInListener mListener;

    public void setOnCookiePutInListener(CookiePutInListener listener){
        mListener = listener;
    }

    private android.webkit.CookieManager mWebkitCookieManager;

    public XhrWebkitCookieManager(Context context) {
        // The cookie policy is stored by the superclass, but the overridden put and get here never
        // consult it.
        super(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        mWebkitCookieManager =  android.webkit.CookieManager.getInstance();
        mWebkitCookieManager.setAcceptCookie(true);
        // Every new instance wipes all WebView cookies, including any set earlier by WebViews. The
        // factory builds one instance when it loads.
        mWebkitCookieManager.removeAllCookie();
        cookieSyncManager.sync();
    }

    @Override
    public void setCookiePolicy(CookiePolicy cookiePolicy)
    {

        super.setCookiePolicy(cookiePolicy);

    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException
    {

        RxLogTool.d(TAG,"enter put,uri="+uri);

        // A null URI or null headers are ignored quietly here, whereas get throws in the same
        // case.
        if (uri == null || responseHeaders == null) {
            return;
        }
        final String url = uri.toString();
        // The listener fires for every response that reaches this point, before the headers are
        // checked, even if the response has no cookie headers.
        if (mListener != null)
            mListener.onCookiePutIn(uri);
        for(String headerKey :responseHeaders.keySet()){
            if(headerKey == null)
                continue;
            // Header names are compared without regard to case, and all other headers are skipped.
            if(!headerKey.equalsIgnoreCase("Set-Cookie2") &&
                    !headerKey.equalsIgnoreCase("Set-Cookie")){
                continue;
            }

            // Each Set-Cookie / Set-Cookie2 value is handed to the WebView cookie store as is
            for (String headerValue : responseHeaders.get(headerKey)) {
                // The cookie is stored under the full request URL string, including any query.
                mWebkitCookieManager.setCookie(url, headerValue);

                RxLogTool.d(TAG,"set cookie,url="+url);
            }
        }

    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException
    {

        RxLogTool.d(TAG,"enter get,uri="+uri);

        // Unlike put, a null argument here is an error.
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        final String url = uri.toString();
        Map<String, List<String>> ret = new HashMap<String, List<String>>();

        // The WebView store returns all cookies that match the URL as one string, such as "a=1;
        // b=2", or null if there are none.
        String cookie = mWebkitCookieManager.getCookie(url);

        RxLogTool.d(TAG,"get cookie,found="+(cookie != null));

        // With no cookies the map stays empty, so no Cookie header is added to the request.
        if (cookie != null) {
            ret.put("Cookie", Arrays.asList(cookie));
        }
        return ret;
    }

    @Override
    public CookieStore getCookieStore()
    {
        // No java.net CookieStore view exists, because the cookies live only in the WebView store.
        throw new UnsupportedOperationException();
    }

}
