/*
 * Static entry points for the account and upload APIs. Each one makes an anonymous HttpWithUiTask
 * for the given activity and handler and starts it right away. The task's run() builds an
 * HttpRequest with a result type, URL from InterfaceConfig, HTTP method and parameters, then
 * returns the HttpResult from request(). The code-type constants below are the typeCode values
 * sent to the server.
 */
package com.peldelia.manage.net;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.manage.bean.UpFileBean;
import com.peldelia.manage.config.InterfaceConfig;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.TType;
import com.zaldeto.httprequest.UploadFile;

import java.io.File;

public class RequestManager {
    /**
     * Sent as loginMethod by both login and register.
     */
    public static final String LOGIN_METHOD = "VERIFY_CODE";
    /**
     * Sent as typeCode by login, whatever type the code was requested with.
     */
    public static final String CODE_TYPE_COMMON = "COMMON";
    /**
     * Sent as typeCode by register; the caller passes the matching type to getVerifyCode.
     */
    public static final String CODE_TYPE_REGISTER = "REGISTER";

    public static final String CODE_TYPE_LOGIN = "LOGIN";

    public static final String CODE_AUTHENTICATION="AUTHENTICATION";

    public static final String CODE_TYPE_APPLY = "APPLY";
    public static final String CODE_TYPE_UPDATE_MOBILE="UPDATE_MOBILE";
    public static final String CODE_TYPE_TRANSACTION_PWD="TRANSACTION_PWD";
    /**
     * 获取验证码
     */
    public static void getVerifyCode(AppCompatActivity activity, final String typeCode, final String mobile, final GeneralHttpUiHandler<String> uiHandler) {
        // start() is called on the new task at once, so the request begins as soon as this method
        // is called and nothing is returned to the caller.
        new HttpWithUiTask<String>(activity, uiHandler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                final String url = InterfaceConfig.getApiUrl(InterfaceConfig.GET_VERIFY_CODE_URL);
                HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder<String>();
                // The empty anonymous subclass keeps the full generic type HttpResult<String>
                // available at runtime so the response can be decoded into it.
                httpRequestBuilder.setResultType(new TType<HttpResult<String>>() {
                });
                httpRequestBuilder.setUrl(url);
                // GET, so typeCode and mobile go to the server as query parameters.
                httpRequestBuilder.setHttpMethod(HttpMethod.GET);
                httpRequestBuilder.addParam("typeCode", typeCode);
                httpRequestBuilder.addParam("mobile", mobile);
                HttpRequest<HttpResult<String>> httpRequest = httpRequestBuilder.build();
                return httpRequest.request();
            }
        }.start();
    }

    /**
     * 登入
     */

    public static void login(AppCompatActivity activity, String countryCode, final String verifyCode, final String mobile, final GeneralHttpUiHandler<String> uiHandler) {
        new HttpWithUiTask<String>(activity, uiHandler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                final String url = InterfaceConfig.getApiUrl(InterfaceConfig.LOGIN_URL);
                HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder<String>();
                httpRequestBuilder.setResultType(new TType<HttpResult<String>>() {
                });
                httpRequestBuilder.setUrl(url);
                httpRequestBuilder.setHttpMethod(HttpMethod.POST);
                // Login takes the country code from the caller, unlike register, which always
                // sends the configured default.
                httpRequestBuilder.addParam("countryCode", countryCode);
                httpRequestBuilder.addParam("mobile", mobile);
                httpRequestBuilder.addParam("verifyCode", verifyCode);
                // The typeCode is fixed at COMMON here, not taken from the caller.
                httpRequestBuilder.addParam("typeCode", CODE_TYPE_COMMON);
                httpRequestBuilder.addParam("loginMethod", LOGIN_METHOD);
                HttpRequest<HttpResult<String>> httpRequest = httpRequestBuilder.build();
                return httpRequest.request();
            }
        }.start();
    }

    /**
     * 注册
     */
    public static void register(AppCompatActivity activity,final String verifyCode,final String mobile,final GeneralHttpUiHandler<String> uiHandler){
        new HttpWithUiTask<String>(activity, uiHandler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                final String url = InterfaceConfig.getApiUrl(InterfaceConfig.REGISTER_URL);
                HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder<String>();
                httpRequestBuilder.setResultType(new TType<HttpResult<String>>() {
                });
                httpRequestBuilder.setUrl(url);
                httpRequestBuilder.setHttpMethod(HttpMethod.POST);
                // Register always uses the default area number, so it cannot register a number in
                // another country.
                httpRequestBuilder.addParam("countryCode",InterfaceConfig.DEFAULT_COUNTRY_PHONE_AREA_NO);
                httpRequestBuilder.addParam("mobile",mobile);
                httpRequestBuilder.addParam("typeCode",CODE_TYPE_REGISTER);
                httpRequestBuilder.addParam("verifyCode",verifyCode);
                httpRequestBuilder.addParam("loginMethod",LOGIN_METHOD);
                HttpRequest<HttpResult<String>> httpRequest = httpRequestBuilder.build();
                return httpRequest.request();
            }
        }.start();
    }

    /**
     * 退出登入
     */
    public static void loginOut(AppCompatActivity activity,final GeneralHttpUiHandler<String> uiHandler){
        new HttpWithUiTask<String>(activity, uiHandler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                // Sends no parameters at all; only the URL and method identify the request.
                String url= InterfaceConfig.getApiUrl(InterfaceConfig.LOGIN_OUT_URL);
                HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder<String>();
                httpRequestBuilder.setResultType(new TType<HttpResult<String>>() {
                });
                httpRequestBuilder.setUrl(url);
                httpRequestBuilder.setHttpMethod(HttpMethod.POST);
                HttpRequest<HttpResult<String>> httpRequest = httpRequestBuilder.build();
                return httpRequest.request();
            }
        }.start();
    }

    /**
     * 上传文件
     */
    public static void upLoadFile(AppCompatActivity activity, final File file, final GeneralHttpUiHandler<UpFileBean> uiHandler){

        new HttpWithUiTask<UpFileBean>(activity,uiHandler) {
            @Override
            protected HttpResult<UpFileBean> run() throws Exception {
                String url=InterfaceConfig.getApiUrl(InterfaceConfig.UPLOAD_FILE);
                HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder<UpFileBean>();
                httpRequestBuilder.setResultType(new TType<HttpResult<UpFileBean>>() {
                });
                httpRequestBuilder.setUrl(url);
                httpRequestBuilder.setHttpMethod(HttpMethod.POST);
                // One file sent under the form field name "file"; no other form parameters are
                // added.
                httpRequestBuilder.addUploadFile(new UploadFile[]{new UploadFile("file",file)});
                HttpRequest<HttpResult<UpFileBean>> httpRequest = httpRequestBuilder.build();
                return httpRequest.request();
            }
        }.start();
    }


}
