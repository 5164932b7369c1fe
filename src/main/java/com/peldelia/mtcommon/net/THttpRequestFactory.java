/*
 * Creates request objects that all share one Config, built once along with a process-wide cookie
 * handler when the class is first used.
 */
package com.peldelia.mtcommon.net;

import android.content.Context;

import com.peldelia.mtcommon.net.interfaces.THttpRequest;
import com.vondear.rxtools.RxTool;
import com.zaldeto.httprequest.cookie.XhrWebkitCookieManager;

import java.net.CookieHandler;

public class THttpRequestFactory {
    private  String TAG = "HttpRequestFactory";
    private static Config mConfig;

    static {
        init(RxTool.getContext());
    }

    private static void init(Context context) {
        mConfig = new Config(context);
        XhrWebkitCookieManager cm = new XhrWebkitCookieManager(context);
        // Sets the JVM-wide default CookieHandler, so it applies to every client that consults it,
        // not only these requests.
        CookieHandler.setDefault(cm);
    }


    public static THttpRequest create() {
        // A new request object on each call, all sharing the same Config.
        return new TOkHttpRequestImpl(mConfig);
    }

    public static String sPermission = "true";
}
