package com.peldelia.manage;

import android.app.Application;

import com.peldelia.manage.config.CommonConfig;
import com.vondear.rxtools.RxTool;

/**
 * The app's one Application. What needs the user's consent is set up in initData(), which the
 * consent screen calls once the user accepts.
 */
public class PeldeliaApplication extends Application {

    private static PeldeliaApplication instance;

    /**
     * Null until onCreate runs.
     */
    public static PeldeliaApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since UserInfo and TIMAppService reach the context through
        // instance().
        instance = this;
        RxTool.init(this);
    }

    /**
     * 同意隐私协议后初始化
     */
    public void initData() {
        CommonConfig.init(this);
    }
}
