/*
 * Reads network client settings from the app's resources and application info through the Context
 * passed in, which must not be null. Timeouts come back as int arrays, flags as parsed string
 * resources, and the cache goes in a subfolder of the app cache directory.
 */
package com.peldelia.mtcommon.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.peldelia.mtcommon.R;
import com.zaldeto.httprequest.EnvParams;

import java.io.File;

public class Config {

    public static final String ENV_PARAMS = "EnvParams";

    public static final String USER_AGENT = "User-Agent";

    public static final String CHANNEL = "channel";

    private static String sUserAgent;
    private Context mContext;

    public Config(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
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
     * Verification stays on unless the resource reads "false" in any case; any other value, even
     * empty, keeps it on.
     */
    public boolean enableSSLVerification() {
        String sslVerification = mContext.getString(R.string.xhr_sslVerification);
        return !"false".equalsIgnoreCase(sslVerification);
    }

    /**
     * Opposite default: caching is on only when the resource reads "true", ignoring case.
     */
    public boolean enableCache() {
        String enableCache = mContext.getString(R.string.xhr_enableCache);
        return "true".equalsIgnoreCase(enableCache);
    }

    public int cacheMaxSize() {
        String cacheMaxSize = mContext.getString(R.string.xhr_cacheMaxSize);
        // A non-numeric resource value makes this throw NumberFormatException.
        return Integer.parseInt(cacheMaxSize);
    }

    public File cacheDir() {
        File rootCacheDir = mContext.getCacheDir();
        // Returns null when the platform gives no cache directory.
        return (rootCacheDir != null) ? new File(rootCacheDir, "xhrcache") : null;
    }

    public boolean isDebug() {
        // Follows the debuggable flag of the installed app, not BuildConfig.DEBUG.
        return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
