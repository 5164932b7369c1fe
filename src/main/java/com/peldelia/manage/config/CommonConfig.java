/*
 * Holds one process-wide application context; init must run first, or getContext throws.
 */
package com.peldelia.manage.config;

import android.content.Context;

/**
 * <p>
 * 基本配置类
 * </p>
 *
 */
public class CommonConfig {

    private static Context context;

    /**
     * 初始化
     *
     * @param context context
     */
    public static void init(Context context) {
        // Keeping the application context stops the static field from holding a shorter-lived
        // caller such as an activity.
        CommonConfig.context = context.getApplicationContext();
    }

    /**
     * 获取上下文
     *
     * @return Context
     */
    public static Context getContext() {
        if (context == null) {
            throw new NullPointerException("请先调用init()方法");
        }
        return context;
    }
}
