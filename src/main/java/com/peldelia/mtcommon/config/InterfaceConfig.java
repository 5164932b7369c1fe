/*
 * Builds request and page URLs by joining a switchable base host with a module segment and a
 * relative path. Fixed constants list the hosts for each environment, while private static fields
 * hold the hosts in effect. Setters swap these at runtime and every getter reads the current
 * value, so hosts must be set before URLs are built. The path constants at the end are relative
 * and carry no host.
 */
package com.peldelia.mtcommon.config;

public class InterfaceConfig {

    //默认区号
    public static final String DEFAULT_COUNTRY_PHONE_AREA_NO = "86";

    public static final String USERINFO = "userInfo";


    //开发环境 微服务地址
    public static final String DEV_HOST = "https://dev-service.example";

    //开发环境 H5页面
    public static final String DEV_H5_URL_HOST = "https://dev-h5.example:2342/#/";

    //开发环境 H5Bmp页面
    public static final String DEV_H5_BMP_URL_HOST = "https://dev-bmp.example/";

    //旅游服务地址
    public static final String DEV_TRAVEL_HOST = "https://dev-trip.example:2341";

    //开发环境 客户服务H5页面
    public static final String DEV_H5_CUSTOMER_URL_HOST = "https://dev-customer.example:3334/";

    //开发环境 商城H5页面
    public static final String DEV_MALL_URL_HOST = "https://dev-shop.example/";


    //预发地址 微服务地址
    public static final String STAG_HOST = "https://stag-service.example/";

    //预发 H5网页
    public static final String STAG_H5_URL_HOST = "https://stag-h5.example/";

    //预发 H5_Bmp网页
    public static final String STAG_H5_BMP_URL_HOST = "https://stag-h5.example/";

    //预发 商城H5页面
    public static final String STAG_MALL_URL_HOST = "https://stag-shop.example/";


    //正式环境地址
    public static final String RELEASE_HOST = "https://service.example";

    //正式环境 H5页面
    public static final String RELEASE_H5_URL_HOST = "https://h5.example/";

    //正式环境 H5Bmp页面
    public static final String RELEASE_H5_BMP_URL_HOST = "https://h5.example/";

    //正式环境 商城H5页面
    public static final String RELEASE_MALL_URL_HOST = "https://shop.example/";


    /**
     * Current H5 page host; getH5Url and getH5UrlHost read it, and setH5UrlHost replaces it for
     * the whole process.
     */
    private static String H5_URL_HOST = "https://stag-app.example/";

    private static String H5_BMP_URL_HOST = RELEASE_H5_BMP_URL_HOST;

    private static String H5_CUSTOMER_URL_HOST = "https://customer.example/";

    /**
     * Current service host, read by every module URL builder except getTravelApplyUrl; it has no
     * trailing slash because those builders insert one.
     */
    private static String HOST = "https://stag-service.example";

    //旅游
    private static String TRAVEL_HOST = "https://trip.example";

    /**
     * Starts as the release mall host until setMallUrlHost replaces it.
     */
    private static String MALL_URL_HOST = RELEASE_MALL_URL_HOST;


    public static String getHOST() {
        return HOST;
    }

    public static void setH5UrlHost(String h5UrlHost) {
        H5_URL_HOST = h5UrlHost;
    }

    public static void setH5BmpUrlHost(String h5BmpUrlHost) {
        H5_BMP_URL_HOST = h5BmpUrlHost;
    }

    public static void setH5CustomerUrlHost(String h5CustomerUrlHost) {
        H5_CUSTOMER_URL_HOST = h5CustomerUrlHost;
    }

    public static void setMallUrlHost(String mallUrlHost) {
        MALL_URL_HOST = mallUrlHost;
    }


    /**
     * Takes the host without a trailing slash: the module builders add "/" themselves, so a value
     * ending in "/" gives a double slash in each URL.
     */
    public static void setHOST(String HOST) {
        InterfaceConfig.HOST = HOST;
    }

    public static void setTravelHost(String travelHost) {
        TRAVEL_HOST = travelHost;
    }

    /**
     * Plain concatenation with no separator, so url must not repeat the slash that ends the host;
     * e.g. a host ending in "/#/" and url "home" give ".../#/home".
     */
    public static String getH5Url(String url) {
        return H5_URL_HOST + url;
    }

    public static String getH5UrlHost() {
        return H5_URL_HOST;
    }

    /**
     * Returns the Bmp host with url appended directly, not the host alone.
     */
    public static String getH5BmpUrlHost(String url) {
        return H5_BMP_URL_HOST + url;
    }

    public static String getH5CustomerUrl(String url) {
        return H5_CUSTOMER_URL_HOST + url;
    }

    public static String getMallUrl(String url) {
        return MALL_URL_HOST + url;
    }




    private static final String API_MODULE = "api";

    private static final String APP_MODULE = "app";

    private static final String APPLY_MODULE = "apply" ;

    private static final String AUTH = "auth";

    private static final String TRAVEL = "travel";

    private static final String PRODUCT = "product";

    private static final String PAYMENT = "payment";

    private static final String AGENT = "agent";

    private static final String THIRD_PARTY = "thirdparty";

    private static final String RENEWAL = "renewal";

    private static final String IDCardUserID = "YOUR_ID_CARD_USER_ID";

    private static final String PLATFORM = "platform";

    private static final String ATTACHMENT = "attachment";

    private static final String PARTY = "party";

    /**
     * Yields HOST + "/app/" + url; e.g. LOGIN_URL gives HOST followed by "/app/v1/app/user/login".
     * The other module builders below follow the same pattern with their own segment.
     */
    public static String getAppUrl(String url) {
        return HOST + "/" + APP_MODULE + "/" + url;
    }

    public static String getApplyUrl(String url) {
        return HOST + "/" + APPLY_MODULE + "/" + url;
    }
    /**
     * Only builder that uses TRAVEL_HOST instead of HOST, so setTravelHost affects this URL alone.
     */
    public static String getTravelApplyUrl(String url) {
        return TRAVEL_HOST + "/" + APPLY_MODULE + "/" + url;
    }

    public static String getApiUrl(String url) {
        return HOST + "/" + API_MODULE + "/" + url;
    }

    public static String getAttUrl(String url) {
        return HOST + "/" + ATTACHMENT + "/" + url;
    }

    public static String getAuthUrl(String url) {
        return HOST + "/" + AUTH + "/" + url;
    }

    /**
     * Uses HOST, not TRAVEL_HOST, with the travel segment.
     */
    public static String getTravelUrl(String url) {
        return HOST + "/" + TRAVEL + "/" + url;
    }

    public static String getProUrl(String url) {
        return HOST + "/" + PRODUCT + "/" + url;
    }

    public static String getThiUrl(String url) {
        return HOST + "/" + THIRD_PARTY + "/" + url;
    }

    public static String getPartyUrl(String url) {
        return HOST + "/" + PARTY + "/" + url;
    }

    public static String getPaymentUrl(String url) {
        return HOST + "/" + PAYMENT + "/" + url;
    }

    public static String getAgentUrl(String url) {
        return HOST + "/" + AGENT + "/" + url;
    }


    // 用户隐私
    public static String USER_PRIVACY = "agreement/privacy";

    // 关于我们
    public static String ABOUT_ME = "about/me";

    // v1/app/user/sms/code
    public static String GET_VERIFY_CODE_URL = "v1/app/user/sms/code";

    /**
     * These paths are public and not final, so any code can reassign them; they have no leading
     * slash because the builders supply it.
     */
    public static String LOGIN_URL = "v1/app/user/login";

    public static String LOGIN_OUT_URL = "v1/app/user/logout";


    //获取用户账号类型
    public static String ADDRESS_BOOK_URL = "v1/trtc/address/book";
    //获取用户账号信息
    public static String USER_ADDRESS_BOOK_URL = "v1/trtc/user/detail";
}
