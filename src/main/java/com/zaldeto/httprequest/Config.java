/*
 * Reads the HTTP client's settings from Android resources through the context it is given: timeout
 * arrays for normal, download and upload requests, the SSL verification and cache flags, the cache
 * size and location, and whether the app is debuggable. Each getter reads its resource again on
 * every call; only the context is kept.
 */
package com.zaldeto.httprequest;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;

import java.io.File;

public class Config {
    public static final String ENV_PARAMS = "EnvParams";
    public static final String USER_AGENT = "User-Agent";
    public static final String CHANNEL = "channel";

    private Context mContext;
    private static String sUserAgent;

    public Config(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");

        mContext = context;
    }

    public String envParams() {
        EnvParams envParams = new EnvParams();

        Gson gson = new Gson();
        return gson.toJson(envParams);
    }

    public String userAgent() {
        return "";
    }

    public int[] normalTimeoutMs() {
        return mContext.getResources().getIntArray(R.array.xhr_normal_timeoutMs);
    }

    public int[] downloadTimeoutMs() {
        return mContext.getResources().getIntArray(R.array.xhr_download_timeoutMs);
    }

    public int[] uploadTimeoutMs() {

        return mContext.getResources().getIntArray(R.array.xhr_upload_timeoutMs);
    }

    /**
     * Verification stays on unless the resource is exactly "false" in any letter case, so a typo
     * still leaves it enabled.
     */
    public boolean enableSSLVerification() {     //是否开启证书校验

        final String s = mContext.getString(R.string.xhr_sslVerification);
        return !"false".equalsIgnoreCase(s);
    }

    public boolean enableCache() {
        final String s = mContext.getString(R.string.xhr_enableCache);
        // This flag works the other way round: only "true" in any case turns caching on.
        return "true".equalsIgnoreCase(s);
    }

    public int cacheMaxSize() {
        final String s = mContext.getString(R.string.xhr_cacheMaxSize);
        // Throws NumberFormatException if the resource is not a plain decimal integer.
        return Integer.parseInt(s);
    }

    public File cacheDir() {
        final File cacheDir = mContext.getCacheDir();
        // getCacheDir can return null, and then this returns null, so callers must check.
        if (cacheDir != null) {
            return new File(cacheDir, "xhrcache");
        }
        return null;
    }

    public boolean isDebug() {
        return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
