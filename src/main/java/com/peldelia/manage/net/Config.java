/*
 * Reads HTTP client settings from app resources through the given Context. These are the timeout
 * arrays for normal, download and upload calls, the SSL and cache switches, and the cache size and
 * directory. It also gives a JSON form of a new EnvParams and reports whether the app is
 * debuggable.
 */
package com.peldelia.manage.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.peldelia.manage.R;
import com.zaldeto.httprequest.EnvParams;

import java.io.File;

/**
 * 描述 :xhr配置
 */
public class Config {

    public static final String USER_AGENT = "User-Agent";

    public static final String CHANNEL="channel";

    public static final String ENV_PARAMS = "EnvParams";

    private Context mContext;

    public Config(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        this.mContext = context;
    }
    public String envParams() {
        EnvParams params = new EnvParams();
        Gson gson=new Gson();
        return gson.toJson(params);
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

    public boolean enableSSLVerification() {
        // SSL verification stays on unless the resource is false in any letter case, so empty or
        // any other text keeps it on.
        return !"false".equalsIgnoreCase(mContext.getString(R.string.xhr_sslVerification));
    }

    public boolean enableCache() {
        // Cache is on only when the resource is true in any letter case; any other text turns it
        // off.
        return "true".equalsIgnoreCase(mContext.getString(R.string.xhr_enableCache));
    }

    public int cacheMaxSize() {
        // Throws NumberFormatException if the resource text is not an integer.
        return Integer.parseInt(mContext.getString(R.string.xhr_cacheMaxSize));
    }

    public File cacheDir() {
        File cacheDir = mContext.getCacheDir();
        // The cache goes in an xhrcache subfolder of the app cache dir. The result is null when
        // that dir is unavailable.
        return cacheDir != null ? new File(cacheDir, "xhrcache") : null;
    }

    public boolean isDebug() {
        int flags = mContext.getApplicationInfo().flags;
        // Debug mode follows the debuggable flag in ApplicationInfo, which is set at install time
        // from the manifest.
        return 0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    private static String sUserAgent;
}
