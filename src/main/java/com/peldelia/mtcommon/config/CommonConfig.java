/*
 * Keeps one application-wide Context in a static field: init() must run before getContext(), which
 * otherwise throws NullPointerException.
 */
package com.peldelia.mtcommon.config;

import android.content.Context;

/**
 * 配置
 */
public class CommonConfig {

     private static Context context;

    public static void init(Context context){
        CommonConfig.context = context.getApplicationContext() ;
    }

    public static Context getContext(){
        if (context == null){
            throw new NullPointerException("请先调用init()方法") ;
        }
        return context ;
    }
}
