package com.zaldeto.httprequest;

import android.Manifest;
import android.content.Context;

/**
 * Opens or closes the factory's requests by whether the app holds the INTERNET permission.
 */
public class Upload {

    /**
     * Run before requests; the factory stores the check's result as text.
     */
    public static void permission(Context context) {
        HttpRequestFactory.sPermission = String.valueOf(Utils.checkPermission(context, Manifest.permission.INTERNET));
    }
}
