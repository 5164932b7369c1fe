/*
 * Builds request URLs for the backend and the web pages from a replaceable base host plus fixed
 * module names and endpoint paths. HOST and H5_URL_HOST start with default values, and setHOST and
 * setH5UrlHost can replace them at runtime. Every builder reads the field at call time, so URLs
 * built before a switch keep the old host. Backend builders join host, a module segment and a
 * suffix with slashes. Web pages are plain concatenations onto the web host. The DEV and STAG
 * constants hold alternative hosts of the same form.
 */
package com.peldelia.manage.config;

/**
 * 请求接口配置
 *
 */
public class InterfaceConfig {

    /** 开发地址 */
    public static final String DEV_HOST = "https://dev-backend.sample.example";
    /** 测试地址 */
    public static final String STAG_HOST = "https://staging-backend.sample.example";
    /** 开发地址h5 */
    public static final String DEV_H5_URL_HOST = "http://192.168.2.46:3000/";
    /** 测试地址h5 */
    public static final String STAG_H5_URL_HOST = "https://staging-web.sample.example/";
    /** 默认中国区号 */
    public static final String DEFAULT_COUNTRY_PHONE_AREA_NO = "86";

    /**
     * Base host with no trailing slash, because each module builder adds the slash itself; a value
     * ending in a slash would give a double slash.
     */
    private static String HOST = "https://backend.sample.example";

    /**
     * Unlike HOST, this ends with a slash, because getH5Url appends page paths such as HOME_URL
     * with no separator.
     */
    private static String H5_URL_HOST = "https://web.sample.example/";

    /** 录屏 */
    public static final String RECORD_VIDEO = "record_video";

    // 模块名
    private static final String API_MODULE = "api";
    /**
     * These module segments sit between HOST and the suffix in the matching get*Url builders, for
     * example APP_MODULE in getAppUrl.
     */
    private static final String APP_MODULE = "app";
    private static final String AUTH = "auth";
    private static final String ATTACHMENT = "attachment";
    private static final String TRAVEL = "travel";
    private static final String PRODUCT = "product";
    private static final String THIRD_PARTY = "thirdparty";
    private static final String PAYMENT = "payment";
    private static final String APPLY_MODULE = "apply";
    private static final String PLATFORM = "platform";
    private static final String PARTY = "party";
    private static final String AGENT = "agent";


    /** h5 -  首页 （tab）*/
    public static String HOME_URL = "index.html#/pages/index/index";

    /** h5 -  书架 （tab）*/
    public static String BOOKSHELF_URL = "readbook/videoManage";

    /** h5 - 关于我们 */
    public static String ABOUT_ME = "about/me";

    /** h5 - 用户协议 */
    public static String USER_AGREEMENT = "index.html#/pages/agreement/index?id=1";

    /** h5 - 隐私政策 */
    public static String USER_PRIVACY = "index.html#/pages/agreement/index?id=2";

    /** h5 - 听书详情 */
    public static String BOOK_DETAIL_URL = "readbook/introduce";

    /** 通讯录 */
    public static String ADDRESS_BOOK_URL = "v1/trtc/address/book";

    /** 用户个人资料中心 */
    public static String USER_ADDRESS_BOOK_URL = "v1/trtc/user/detail";

    /** 上传文件 */
    public static String UPLOAD_FILE = "v1/storage/file/upload";

    /** 开始录制书籍 */
    public static String START_RECORD_URL = "v1/videoTask/start";

    /** 结束录制书籍 */
    public static String STOP_RECORD_URL = "v1/videoTask/stop";

    /** 教大宝课程详情 */
    public static String BOOK_INFO_URL = "v1/video/book/info";

    /** 所有课本展示借口 */
    public static String BOOK_LIST_URL = "v1/video/books";

    /** 书本推荐给大宝 */
    public static String BOOK_BABY_SAVE = "v1/video/baby/book";

    /** 书籍简介 */
    public static String BOOK_INTRODUCE_URL = "readbook/introduce";

    /** 登录 */
    public static String LOGIN_URL = "v1/app/user/login";

    /** 获取验证码 */
    public static String GET_VERIFY_CODE_URL = "v1/app/user/sms/code";

    /** 注册 */
    public static String REGISTER_URL = "v1/app/user/register/new";

    /** 退出登录 */
    public static String LOGIN_OUT_URL = "v1/app/user/logout";

    /** 上传签名信息 */
    public static String UPLOAD_SIGN_URL = "v1/videoTask/upload/sign";

    /** 认证操作标识 */
    private static final String IDCardUserID = "YOUR_ID_CARD_USER_ID";

    /**
     * Like the other v1 paths, this has no leading slash, since a builder or base URL supplies the
     * separator.
     */
    public static String POWER_FLAG = "v1/penApp/power/flag";

    //小程序答题模式
    public static String video_answer = "v1/video/answer/mode";

    /**
     * Returns the current value, including any replacement made by setHOST.
     */
    public static String getHOST() {
        return HOST;
    }

    public static void setH5UrlHost(String h5Url) {
        H5_URL_HOST = h5Url;
    }

    /**
     * Affects every module builder and getBaseUrl from the next call on.
     */
    public static void setHOST(String HOST) {
        InterfaceConfig.HOST = HOST;
    }

    /**
     * Concatenates with no separator: getH5Url(ABOUT_ME) is the web host followed directly by
     * about/me, and a null url appends the text null.
     */
    public static String getH5Url(String url) {
        return H5_URL_HOST + url;
    }

    public static String getH5UrlHost() {
        return H5_URL_HOST;
    }

    /**
     * With HOST set to h, getAppUrl("x") gives h + "/app/x"; the other module builders follow the
     * same pattern.
     */
    public static String getAppUrl(String suffix) {
        return HOST + "/" + APP_MODULE + "/" + suffix;
    }

    public static String getApplyUrl(String suffix) {
        return HOST + "/" + APPLY_MODULE + "/" + suffix;
    }


    public static String getApiUrl(String suffix) {
        return HOST + "/" + API_MODULE + "/" + suffix;
    }

    /**
     * Equals getApiUrl("") and ends in a slash, so relative paths such as LOGIN_URL resolve under
     * the api module.
     */
    public static String getBaseUrl() {
        return HOST + "/" + API_MODULE + "/";
    }

    public static String getAttUrl(String suffix) {
        return HOST + "/" + ATTACHMENT + "/" + suffix;
    }

    public static String getAuthUrl(String suffix) {
        return HOST + "/" + AUTH + "/" + suffix;
    }


    public static String getTravelUrl(String suffix) {
        return HOST + "/" + TRAVEL + "/" + suffix;
    }

    public static String getProUrl(String suffix) {
        return HOST + "/" + PRODUCT + "/" + suffix;
    }

    public static String getThiUrl(String suffix) {
        return HOST + "/" + THIRD_PARTY + "/" + suffix;
    }

    public static String getPartyUrl(String suffix) {
        return HOST + "/" + PARTY + "/" + suffix;
    }

    public static String getPaymentUrl(String suffix) {
        return HOST + "/" + PAYMENT + "/" + suffix;
    }

    /**
     * Same pattern with the AGENT segment: host, "/agent/", then the suffix unchanged.
     */
    public static String getAgentUrl(String suffix) {
        return HOST + "/" + AGENT + "/" + suffix;
    }
}
