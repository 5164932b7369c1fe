/*
 * Holds app-wide constants; here only the crash-reporting app id.
 */
package com.peldelia.manage.utils;

public class PrivateConstants {

    // bugly, 用于crash上报
    public static final String BUGLY_APPID = "";
}
