/*
 * Routes a URL string to a screen through a lazily created singleton. Links with the "gclife"
 * scheme go to native pages chosen by host. Any other link opens in H5BaseActivity after
 * rewriting: the H5 host is prefixed when "http" is absent, the language segment is swapped, and
 * deviceChannel, plus an access token for H5-host pages, is appended. The nested classes are plain
 * holders of public jump and bridge parameters.
 */
package com.peldelia.manage.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.peldelia.manage.base.H5BaseActivity;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.InterfaceConfig;

import java.util.Locale;

/**
 * 内部跳转与接口跳转处理类
 */
public class PageJumpManage {

    /**
     * Created on the first getInstance call; being public, it can also be replaced from outside.
     */
    public static PageJumpManage instance;

    public static PageJumpManage getInstance() {
        if (instance == null) {
            instance = new PageJumpManage();
        }
        return instance;
    }

    /**
     * 页面跳转入口，处理gclife协议跳转和H5链接跳转
     */
    public void jumpPage(Context context, String url) {
        // A null URL does nothing.
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("gclife".equals(scheme)) {
                String moduleId = uri.getHost();
                String action = uri.getPath();
                if (moduleId != null) {
                    gotoJump(moduleId, action, uri, context);
                }
            } else {
                //http
                if (!url.contains("http")) {
                    url = InterfaceConfig.getH5UrlHost() + url;
                }
                String language = Locale.getDefault().getLanguage();
                if ("en".equals(language)) {
                    language = "/en/";
                } else {
                    language = "/cn/";
                }
                url = url.replace("/en/", language).replace("/cn/", language);
                String params = "deviceChannel=peldelia_manage_app";
                // The access token is added only for pages on the H5 host itself, for example
                // "access_token=T&deviceChannel=peldelia_manage_app".
                if (isH5Host(url)) {
                    params = "access_token=" + UserInfo.getInstance().getToken() + "&" + params;
                }
                if (url.contains("?")) {
                    url += ("&" + params);
                } else {
                    url += ("?" + params);
                }
                context.startActivity(new Intent(context, H5BaseActivity.class).putExtra("url", url));
            }
        }
    }

    private boolean isH5Host(String url) {
        // The hosts are compared case-insensitively; String.valueOf turns a null configured host
        // into the text "null", which then parses to a null host and gives false.
        String h5Host = Uri.parse(String.valueOf(InterfaceConfig.getH5UrlHost())).getHost();
        String host = Uri.parse(url).getHost();
        return h5Host != null && h5Host.equalsIgnoreCase(host);
    }

    private void gotoJump(String moduleId, String action, Uri uri, final Context context) {
        // Only "gotoProductList" is handled; any other module id is ignored.
        switch (moduleId) {
            case "gotoProductList":
                //跳转到首页的产品列表tab
                Intent i = new Intent(context, MainActivity.class);
                // SINGLE_TOP reuses a MainActivity already on top, which then receives the tab
                // extra 1 through onNewIntent.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("tab", 1);
                context.startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * 签约跳转参数类
     */
    public static class SignJumpArgs {
        /*
          代理人电子签名标志
         */
        public String agentSignatureFlag;
        /*
          代理人人工审核标志
         */
        public String manageReviewFlag;
        /*
          代理人id
         */
        public String agentId;
    }

    /**
     * 通用跳转参数类
     */
    public static class CommonArgs {
        /*
          按钮文案
         */
        public String btnTitle;
        /*
          跳转地址
         */
        public String downUrl;
        /*
          是否高亮
         */
        public String isHighlightFlag;
    }

    public static class LongInsureJumpArgs {
        public String applyPlanId;
        public String title;
        public String url;
    }

    public static class LongInsureCheckArgs {
        /**
         * Package-private, unlike the public fields of the other holders.
         */
        String applyId;
    }

    /**
     * 系统参数类
     */
    public static class SystemArgs {
        public String height;
    }

    /**
     * JSBridge通用返回结果
     */
    public static class CommonResult {
        public int code;
        public String message;
        /**
         * Holds any payload type for the JSBridge reply.
         */
        public Object data;
    }

}
