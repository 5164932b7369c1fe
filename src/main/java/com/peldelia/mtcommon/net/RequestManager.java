/*
 * Static entry points for the verify-code, login, logout, address-book and single-user
 * address-book calls. Each builds an anonymous HttpWithUiTask whose run() builds an HttpRequest on
 * the background thread from a URL looked up in InterfaceConfig, sends it and returns the parsed
 * HttpResult; start() queues it, and the handler gets the outcome on the main thread. The methods
 * return at once and report only through the handler.
 */
package com.peldelia.mtcommon.net;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.mtcommon.bean.AddressBook;
import com.peldelia.mtcommon.config.InterfaceConfig;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.TType;

import java.util.List;

public class RequestManager {
    /**
     * Request parameter values; login sends CODE_TYPE_LOGIN as typeCode and LOGIN_METHOD as
     * loginMethod.
     */
    public static final String CODE_TYPE_APPLY = "APPLY";
    public static final String CODE_TYPE_REGISTER = "REGISTER";
    public static final String CODE_TYPE_TRANSACTION_PWD = "TRANSACTION_PWD";
    public static final String CODE_TYPE_UPDATE_MOBILE = "UPDATE_MOBILE";
    public static final String CODE_AUTHENTICATION = "AUTHENTICATION";
    public static final String LOGIN_METHOD = "VERIFY_CODE";
    public static final String CODE_TYPE_LOGIN = "COMMON";


    /**
     * Sends typeCode and mobile as GET parameters, both passed through as given.
     */
    public static void getVerifyCode(AppCompatActivity activity, String typeCode, String mobile, GeneralHttpUiHandler<String> handler) {
        HttpWithUiTask<String> task = new HttpWithUiTask<String>(activity, handler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                String url = InterfaceConfig.getApiUrl(InterfaceConfig.GET_VERIFY_CODE_URL);
                HttpRequest.Builder<HttpResult<String>> requestBuilder = new HttpRequest.Builder<>();
                // The empty anonymous subclass captures the full generic type HttpResult<String>,
                // which a class literal cannot express.
                requestBuilder.setResultType(new TType<HttpResult<String>>() {
                });
                requestBuilder.setUrl(url);
                requestBuilder.setHttpMethod(HttpMethod.GET);
                requestBuilder.addParam("typeCode", typeCode);
                requestBuilder.addParam("mobile", mobile);
                return requestBuilder.build().request();
            }
        };
        task.start();
    }

    /**
     * Posts countryCode, mobile and verifyCode plus the fixed COMMON typeCode and VERIFY_CODE
     * loginMethod; note that verifyCode comes before mobile in the signature.
     */
    public static void login(AppCompatActivity activity, String countryCode, String verifyCode, String mobile, GeneralHttpUiHandler<String> handler) {
        // Started without keeping a reference; afterwards it can be reached only through the
        // handler, which HttpWithUiTask binds to it if not already bound.
        new HttpWithUiTask<String>(activity, handler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                String url = InterfaceConfig.getApiUrl(InterfaceConfig.LOGIN_URL);
                HttpRequest.Builder<HttpResult<String>> builder = new HttpRequest.Builder<>();
                builder.setResultType(new TType<HttpResult<String>>() {
                });
                builder.setUrl(url);
                builder.setHttpMethod(HttpMethod.POST);
                builder.addParam("countryCode", countryCode);
                builder.addParam("mobile", mobile);
                builder.addParam("verifyCode", verifyCode);
                builder.addParam("typeCode", CODE_TYPE_LOGIN);
                builder.addParam("loginMethod", LOGIN_METHOD);
                return builder.build().request();
            }
        }.start();

    }

    /**
     * Sends a POST with no parameters added here.
     */
    public static void loginOut(AppCompatActivity activity, GeneralHttpUiHandler<String> handler) {
        HttpWithUiTask<String> task = new HttpWithUiTask<String>(activity, handler) {
            @Override
            protected HttpResult<String> run() throws Exception {
                String url = InterfaceConfig.getApiUrl(InterfaceConfig.LOGIN_OUT_URL);
                HttpRequest.Builder<HttpResult<String>> requestBuilder = new HttpRequest.Builder<>();
                requestBuilder.setResultType(new TType<HttpResult<String>>() {
                });
                requestBuilder.setUrl(url);
                requestBuilder.setHttpMethod(HttpMethod.POST);
                return requestBuilder.build().request();
            }
        };
        task.start();
    }


    /**
     * A failed result reaches the handler's onFailure with the server message, not an empty list.
     */
    public static void getAddressBook(AppCompatActivity activity, GeneralHttpUiHandler<List<AddressBook>> handler) {
        HttpWithUiTask<List<AddressBook>> task = new HttpWithUiTask<List<AddressBook>>(activity, handler) {
            @Override
            protected HttpResult<List<AddressBook>> run() throws Exception {
                String url = InterfaceConfig.getApiUrl(InterfaceConfig.ADDRESS_BOOK_URL);
                HttpRequest.Builder<HttpResult<List<AddressBook>>> requestBuilder = new HttpRequest.Builder<>();
                requestBuilder.setResultType(new TType<HttpResult<List<AddressBook>>>() {
                });
                requestBuilder.setUrl(url);
                requestBuilder.setHttpMethod(HttpMethod.GET);
                return requestBuilder.build().request();
            }
        };
        task.start();
    }



    /**
     * Fetches one AddressBook, with userId sent as a GET parameter.
     */
    public static void getUserAddressBook(AppCompatActivity activity, String userId, GeneralHttpUiHandler<AddressBook> handler) {
        HttpWithUiTask<AddressBook> task = new HttpWithUiTask<AddressBook>(activity, handler) {
            @Override
            protected HttpResult<AddressBook> run() throws Exception {
                String url = InterfaceConfig.getApiUrl(InterfaceConfig.USER_ADDRESS_BOOK_URL);
                HttpRequest.Builder<HttpResult<AddressBook>> requestBuilder = new HttpRequest.Builder<>();
                requestBuilder.setResultType(new TType<HttpResult<AddressBook>>() {
                });
                requestBuilder.setUrl(url);
                requestBuilder.addParam("userId", userId);
                requestBuilder.setHttpMethod(HttpMethod.GET);
                return requestBuilder.build().request();
            }
        };
        task.start();
    }


}
