package com.zaldeto.httprequest;

import android.content.Context;

import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;

import java.io.Closeable;
import java.lang.reflect.Type;

public class Utils {

    private static Gson sGson;

    /**
     * Close anything that implements Closeable silently, that is, ignore any
     * exceptions. Useful for cleanup code in ways you can't recover from the
     * exception anyway, but you want to clean up as much as possible.
     *
     * @param closeable - something that implements the Closeable interface.
     */
    public static void CloseQuietly(Closeable closeable) {
        // A null closeable is ignored, and close() failures are swallowed.
        if (closeable != null)
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
    }

    /**
     * A null json yields null. When the type is String, the json is returned as is instead of
     * being parsed, so a raw body can pass through unchanged.
     */
    public static <T> T fromJson(final String json, Type type) {
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        if (json == null)
            return null;

        if (type.equals(String.class))
            return (T) json;

        return getGson().fromJson(json, type);
    }

    /**
     * Lazily creates one shared Gson instance using double-checked locking.
     */
    private static Gson getGson() {
        if (sGson == null) {
            synchronized (Utils.class) {
                if (sGson == null)
                    sGson = new Gson();
            }
        }
        return sGson;
    }
    public static boolean checkPermission(Context context, String permName) {
        // True only for PERMISSION_GRANTED. A denied permission and an app-ops denial both give
        // false.
        return PermissionChecker.checkSelfPermission(context, permName) == PermissionChecker.PERMISSION_GRANTED;
}
    }
